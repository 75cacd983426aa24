package esse.dongdua.common;

/**
 * One entry of the highlight strip.
 */
public class HighLight {
    User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
