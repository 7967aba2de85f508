/*
 * Pairs a message's default instance with the parser taken from it by getParserForType, in the
 * Marshaller role. The fields are final and are set only by the constructor.
 */
package protostream;

import com.bumptech.glide.f_2;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import rpc.Marshaller;

public final class ProtoParserHolder implements Marshaller {
    public static final ThreadLocal threadLocal = new ThreadLocal();
    public final MessageLite defaultInstance;
    public final Parser parser;
    public final int   memoizedSize;

    public ProtoParserHolder( final MessageLite defaultInstance ) {
        super();
        f_2.k( defaultInstance, "defaultInstance cannot be null" );
        this.defaultInstance = defaultInstance;
        this.parser = defaultInstance.getParserForType();
        this.memoizedSize = -1;
    }

}
