package esse.dongdua.common;

/**
 * An uploaded image: link is its path under upload/images/ in Storage.
 */
public class Image {
    long id;
    String link;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
