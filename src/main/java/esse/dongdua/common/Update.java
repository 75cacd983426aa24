/*
 * Carries one activity entry for a user: who made it (user_id plus an optional User object), its
 * kind from the UPDATE_TYPE constants, display text, creation time and an optional image id.
 * DongDuaApp fills these and writes them under the "updates" node of the Firebase database.
 */
package esse.dongdua.common;

public class Update {
    public static final int UPDATE_TYPE_REGISTER = 0;
    public static final int UPDATE_TYPE_UPLOAD_IMAGE = 1;
    public static final int UPDATE_TYPE_CHANGE_AVATAR = 2;
    public static final int UPDATE_TYPE_CHANGE_PROFILE = 3;
    public static final int UPDATE_TYPE_ADD_TO_HIGHLIGHT = 4;

    long user_id;
    /**
     * id is a String while user_id is a long, and nothing in this class ties the two together.
     */
    String id;
    User user;

    int update_type;
    String update_content;
    long created_time;
    long image;
    public Update() {
        created_time = System.currentTimeMillis();
        // Minus one marks an entry with no image. changeAvatarUpdateLog overwrites it with the new
        // avatar's id, while profile-change entries keep -1.
        image = -1;
    }


    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public long getImage() {
        return image;
    }

    public void setImage(long image) {
        this.image = image;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getUpdate_type() {
        return update_type;
    }

    public void setUpdate_type(int update_type) {
        this.update_type = update_type;
    }

    public String getUpdate_content() {
        return update_content;
    }

    public void setUpdate_content(String update_content) {
        this.update_content = update_content;
    }

}
