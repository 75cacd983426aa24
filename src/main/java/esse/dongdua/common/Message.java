package esse.dongdua.common;

/**
 * One private message. msg_type: 1 text, 2 invite, 4 invite accepted; content_type 1 means content
 * is a gift image name. read is 1 once read. created_time defaults to now in milliseconds.
 */
public class Message {
    String id;
    long from;
    long msg_to;
    int msg_type;
    int content_type;
    String content;
    int read;
    long created_time;

    public Message() {
        created_time = System.currentTimeMillis();
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getMsg_to() {
        return msg_to;
    }

    public void setMsg_to(long msg_to) {
        this.msg_to = msg_to;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public int getContent_type() {
        return content_type;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public long getCreated_time() {
        return created_time;
    }
}
