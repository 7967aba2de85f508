/*
 * Exposes a protobuf message as an InputStream and serializes it only when it is first read. Until
 * that read, message holds the data and available reports its serialized size. After it, buffer
 * holds the bytes and available reports what remains. When both fields are null the stream is
 * exhausted and reads return -1. The bulk read skips the intermediate byte array when the caller's
 * space can hold the whole message.
 */
package protostream;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import rpc.KnownLength;

/**
 * Input stream over a message that is serialized only when it is first read.
 */
public final class ProtoInputStream extends InputStream implements KnownLength {
    public MessageLite message;
    public ByteArrayInputStream buffer;
    public final Parser parser;

    public ProtoInputStream( final MessageLite message, final Parser parser ) {
        super();
        this.message = message;
        this.parser  = parser;
    }

    @Override
    public int available() {
        final MessageLite m = this.message;
        if( m != null )
            return m.getSerializedSize();
        final ByteArrayInputStream b = this.buffer;
        if( b != null )
            return b.available();
        return 0;
    }

    /**
     * The first single-byte read serializes the whole message into buffer, and clearing message
     * moves the stream into its buffered state.
     */
    @Override
    public int read() {
        if( this.message != null ) {
            this.buffer  = new ByteArrayInputStream( this.message.toByteArray() );
            this.message = null;
        }
        final ByteArrayInputStream b = this.buffer;
        if( b != null )
            return b.read();
        return -1;
    }

    @Override
    public int read( final byte[] bytes, final int off, final int remaining ) throws IOException {
        final MessageLite m = this.message;
        if( m != null ) {
            final int size = m.getSerializedSize();
            // An empty message serializes to nothing, so the stream ends at once and both fields
            // are cleared.
            if( size == 0 ) {
                this.message = null;
                this.buffer  = null;
                return -1;
            }
            else
            if( remaining >= size ) {
                // The whole message fits: write it straight into the caller's array.
                final CodedOutputStream output = CodedOutputStream.newInstance( bytes, off, size );
                m.writeTo( output );
                output.flush();
                // Confirms that exactly size bytes were written, so the returned count matches
                // what is now in the caller's array.
                output.checkNoSpaceLeft();
                this.message = null;
                this.buffer  = null;
                return size;
            }
            // The message does not fit: with size 100 and remaining 40, all 100 bytes are
            // buffered, this call returns the first 40, and later reads drain the other 60.
            this.buffer  = new ByteArrayInputStream( this.message.toByteArray() );
            this.message = null;
        }
        final ByteArrayInputStream b = this.buffer;
        if( b != null )
            return this.buffer.read( bytes, off, remaining );
        return -1;
    }

}
