package esse.dongdua.common;

/**
 * One conversation row: the other user, the last message and its time, and whether it has unread
 * messages.
 */
public class MessageListItem {
    String id;
    User with_user;
    String lastMessage;
    long lastTime;
    boolean hasUnread;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getWith_user() {
        return with_user;
    }

    public void setWith_user(User with_user) {
        this.with_user = with_user;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isHasUnread() {
        return hasUnread;
    }

    public void setHasUnread(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }
}
