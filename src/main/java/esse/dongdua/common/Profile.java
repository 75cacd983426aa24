package esse.dongdua.common;

/**
 * One profile entry of a user; profile_type is the key "1".."29" as a number.
 */
public class Profile {
    int profile_type;
    String name;
    String content;

    public int getProfile_type() {
        return profile_type;
    }

    public void setProfile_type(int profile_type) {
        this.profile_type = profile_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
