/*
 * Holds one process-wide integer status behind static get and set.
 */
package app.book.nav;

public class StatusHolder {

    private static int status = 0;

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int status) {
        StatusHolder.status = status;
    }

}
