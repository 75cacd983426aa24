/*
 * Holds one directed link between two users, a source and a destination, each kept both as a
 * numeric id and as an optional User object. The id and the object are set independently, and
 * nothing here keeps them in agreement. The int constants name kinds of connection, while status
 * is a plain int that is never range-checked.
 */
package esse.dongdua.common;

public class Connection {
    public static final int CONNECTION_TYPE_VISITORS = 0;
    public static final int CONNECTION_TYPE_CONNECTED = 1;
    public static final int CONNECTION_TYPE_LIKE_ME = 2;
    public static final int CONNECTION_TYPE_I_LIKE= 3;
    public static final int CONNECTION_TYPE_BLOCK = 4;

    long id;
    long src_user_id;
    User src_user;
    long dst_user_id;
    User dst_user;
    int status;
    long created_time;

    /**
     * Stamps created_time with the current wall-clock time in milliseconds, so a new instance is
     * dated at construction unless setCreated_time replaces it later.
     */
    public Connection() {
        created_time = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSrc_user_id() {
        return src_user_id;
    }

    public void setSrc_user_id(long src_user_id) {
        this.src_user_id = src_user_id;
    }

    public User getSrc_user() {
        return src_user;
    }

    public void setSrc_user(User src_user) {
        this.src_user = src_user;
    }

    public long getDst_user_id() {
        return dst_user_id;
    }

    public void setDst_user_id(long dst_user_id) {
        this.dst_user_id = dst_user_id;
    }

    public User getDst_user() {
        return dst_user;
    }

    public void setDst_user(User dst_user) {
        this.dst_user = dst_user;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }
}
