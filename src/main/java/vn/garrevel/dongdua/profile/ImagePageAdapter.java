/*
 * Pager adapter that builds one ImageViewFragment per image in its list, saving each page's state
 * when it is destroyed off screen.
 */
package vn.garrevel.dongdua.profile;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import esse.dongdua.common.Image;

import java.util.ArrayList;

public class ImagePageAdapter extends FragmentStatePagerAdapter {
    ArrayList<Image> images;
    public ImagePageAdapter(FragmentManager fm) {
        super(fm);
        images = new ArrayList<Image>();
        if (images == null)
            images = new ArrayList<Image>();

    }


    @Override
    public Fragment getItem(int position) {

        return ImageViewFragment.newInstance(this, position);
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every page be recreated on notifyDataSetChanged, so the pages match
        // the list after remove or setImageList.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    public void remove(Image image) {
        images.remove(image);
    }



    /**
     * Keeps the given list itself, not a copy; call notifyDataSetChanged after this or after
     * remove.
     */
    public void setImageList(ArrayList<Image> imageList) {
        images = imageList;

    }
    public Image getItemAtIndex(int index){
        return images.get(index);
    }
}
