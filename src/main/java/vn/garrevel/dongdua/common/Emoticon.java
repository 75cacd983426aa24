package vn.garrevel.dongdua.common;

import java.util.ArrayList;

/**
 * One entry of assets/emo.json, e.g. {"text":[":)",":-)"],"img":"1.gif"}: the aliases typed in a
 * message and the image file under assets/emoticon/yahoo/.
 */
public class Emoticon {
    private ArrayList<String> text = new ArrayList<>();
    private String img;

    public ArrayList<String> getText() {
        return text;
    }

    public String getImg() {
        return img;
    }
}
