/*
 * Accumulates bytes in a growable array that callers read directly through the public data and
 * size fields; only the first size bytes are meaningful. Appends grow the array in whole 160 KiB
 * steps and keep existing contents, while reserve and the assign methods discard the current
 * contents before writing.
 */
package app.book.nav;

public class ByteBuilder {
    public byte[] data;
    public int size;
    private int capacity;

    {
        capacity = (160 * 1024);
        data = new byte[capacity];
        size = 0;
    }

    public ByteBuilder(){
    }

    public ByteBuilder(int initCapacity){
        reserve(initCapacity);
    }

    public int getSize(){
        return size;
    }

    public ByteBuilder appendPrefix(byte[] buffer, int readed){
        if(buffer == null)
            return this;

        appendBytes(buffer, 0, readed);

        return this;
    }

    public ByteBuilder appendBytes(byte[] buffer, int offset, int count){
        try {
            if(buffer == null)
                return this;

            // A negative count means the whole source array, and a slice that runs past the end of
            // the source is ignored, so nothing is appended.
            if(count < 0) count = buffer.length;
            if(count <= 0) return this;

            if((offset + count) > buffer.length) return this;

            if ((size + count) > capacity) {
                // Rounds the needed size up to a multiple of 160 KiB: size 100 plus count 200000
                // gives 363939, which becomes 327680.
                int newCapacity = (size + count + 160 * 1024 - 1);
                newCapacity = (newCapacity / (160 * 1024)) * (160 * 1024);
                byte[] newData = new byte[newCapacity];

                if (size > 0) {
                    System.arraycopy(data, 0, newData, 0, size);
                }
                this.capacity = newCapacity;
                this.data = newData;
            }

            System.arraycopy(buffer, offset, data, this.size, count);

            this.size += count;
        }catch (Exception e){
        }

        return this;
    }

    public void reset(){
        this.size = 0;
    }

    public ByteBuilder reserve(int newCapacity){
        try{
            // Contents are dropped even when the array is already large enough. The request is
            // raised to at least 160 KiB and rounded up to a multiple of 64, so 200001 becomes
            // 200064, and the array is replaced only when that exceeds the current capacity.
            this.reset();
            if(newCapacity < 160 * 1024) newCapacity = 160 * 1024;
            newCapacity += 63;
            newCapacity = (newCapacity / 64) * 64;
            if(this.capacity < newCapacity){
                this.data = new byte[newCapacity];
                this.capacity = newCapacity;
            }
        }catch(Exception e){
        }
        return this;
    }

    public ByteBuilder assign(byte[] buffer){
        assignPrefix(buffer, -1);
        return this;
    }

    public ByteBuilder assignPrefix(byte[] buffer, int readed){
        reset();
        appendPrefix(buffer, readed);
        return this;
    }
}
