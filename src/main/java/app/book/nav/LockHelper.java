package app.book.nav;

import java.io.Closeable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out the read or write lock of a shared read/write lock and remembers
 * the last one handed out on each thread, unlocking that thread's previous one first.
 */
public class LockHelper implements Closeable {

    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private static final ThreadLocal<Lock> threadHeldLock = new ThreadLocal<>();

    /** Returns the write lock via {@link #acquireLock}. */
    public static Lock acquireWriteLock() {
        return acquireLock(false);
    }

    /**
     * Returns the lock unlocked; the caller locks it. The previously handed-out lock is unlocked
     * first. If the thread does not hold it, unlock throws, and the exception is swallowed.
     */
    public static Lock acquireLock(boolean readLock) {
       
        Lock lock = null;
        try {
            if (readLock)
                lock = rwLock.readLock();
            else
                lock = rwLock.writeLock();
            
            if (lock == null)
                return null;
            
            releaseHeldLock();
            threadHeldLock.set(lock);
        } catch (Exception ex) {
            return null;
        }

        return lock;
    }

    public static void releaseHeldLock() {
        try {
            Lock held = threadHeldLock.get();
            if (held != null)
                held.unlock();
            
        } catch (Exception ex) {
        }
        // Cleared even when unlock threw.
        threadHeldLock.remove();

    }

    public static void unlockQuietly(Lock lock) {
        if (lock == null)
            return;
        try {
            lock.unlock();
            
        } catch (Exception ex) {
        }
    }

    // All state is static; an instance has nothing of its own to close.
    @Override
    public void close() {
    }
}
