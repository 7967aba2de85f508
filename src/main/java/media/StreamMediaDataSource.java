/*
 * Adapts a SeekableInputStream to MediaDataSource and tracks the read position, so that sequential
 * reads need no seek. readAt seeks only when the requested position differs from the tracked one.
 * It limits each read to available(). After an error or end of stream it sets the position to -1,
 * which makes the next read seek.
 */
package media;

import android.media.MediaDataSource;

import java.io.IOException;

public final class StreamMediaDataSource extends MediaDataSource {
   /**
    * -1 means the position is unknown.
    */
   public long position;
   public final SeekableInputStream source;

   public StreamMediaDataSource(SeekableInputStream source) {
      super();
      this.source = source;
   }

   @Override
   public final long getSize() {
      // -1 reports that the size is unknown.
      return -1L;
   }

   @Override
   public final void close() {
   }

   @Override
   public final int readAt(long requestedPosition, byte[] buffer, int offset, int size) {
      if (size == 0) {
         return 0;
      } else if (requestedPosition < 0L) {
         return -1;
      } else {
         try {
            SeekableInputStream stream = this.source;
            long current = this.position;
            int toRead;
            if (current != requestedPosition) {
               // cannot seek past the end of the available data
               if (current >= 0L && requestedPosition >= current + (long)stream.inputStream.available()) {
                  return -1;
               }

               stream.seek(requestedPosition);
               this.position = requestedPosition;
            }

            toRead = size;
            // Reads are limited to bytes already available, so a call may return fewer bytes than
            // requested.
            if (size > stream.inputStream.available()) {
               toRead = stream.inputStream.available();
            }

            if ((size = stream.read(buffer, offset, toRead)) >= 0) {
               this.position += (long)size;
               return size;
            }

            // End of stream leaves the position unknown, so the next call seeks again.
            this.position = -1L;
            return -1;
         } catch (IOException e) {
            this.position = -1L;
            return -1;
         }
      }
   }
}
