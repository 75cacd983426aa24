package esse.dongdua.common;

/**
 * One message of the public chat box. id is the database key; created_time defaults to now in
 * milliseconds.
 */
public class ChatBox {
    String id;
    long msg_from;
    User from_user;
    String content;
    long created_time;

    public ChatBox() {
        created_time = System.currentTimeMillis();
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getMsg_from() {
        return msg_from;
    }

    public void setMsg_from(long msg_from) {
        this.msg_from = msg_from;
    }

    public User getFrom_user() {
        return from_user;
    }

    public void setFrom_user(User from_user) {
        this.from_user = from_user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreated_time() {
        return created_time;
    }
}
