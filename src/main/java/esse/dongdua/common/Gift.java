package esse.dongdua.common;

/**
 * A gift in the catalogue: image is its file name under upload/images/, price is in TIM.
 */
public class Gift {
    long id;
    String image;
    int price;

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getPrice() {
        return price;
    }
}
