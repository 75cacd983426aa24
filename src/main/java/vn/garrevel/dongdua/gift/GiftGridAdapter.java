/*
 * Backs a gift grid with its own list, giftItems, instead of the ArrayAdapter's built-in storage.
 * add, addAll, insert, clear, getItem and getCount all work on that list, so what the grid shows
 * comes from it. getView builds a cell that loads the gift's image from Firebase Storage through
 * Glide and shows its price. The list-changing overrides do not call notifyDataSetChanged, so
 * callers must call it after changing the list.
 */
package vn.garrevel.dongdua.gift;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;

import esse.dongdua.common.Gift;

import java.util.ArrayList;
import java.util.Collection;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class GiftGridAdapter extends ArrayAdapter<Gift> {
    ArrayList<Gift> giftItems;
    Activity context;
    @Override
    public void addAll(Collection<? extends Gift> collection) {
        giftItems.addAll(collection);
    }

    @Override
    public void clear() {
        giftItems.clear();
    }

    public GiftGridAdapter(Activity context ){
        // getView does not use the layout id passed to the superclass, because it inflates
        // gift_grid_item itself.
        super(context, R.layout.highlight_list_item);
        this.context=context;
        this.giftItems = new ArrayList<Gift>();
    }
    public void add( Gift object) {
        giftItems.add(object);
    }



    @Override
    public Gift getItem(int position) {
        return this.giftItems.get(position);
    }

    public int getCount() {
        return this.giftItems.size();
    }

    public void insert(Gift object, int index) {
        giftItems.add(index, object);
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on every call, whatever convertView holds.
        View rowView = inflater.inflate(R.layout.gift_grid_item, parent, false);

        Gift giftItem = giftItems.get(position);
        ImageView img = rowView.findViewById(R.id.gift_grid_item_image);
        DongDuaApp app = (DongDuaApp)context.getApplication();
        // The gift's image name is appended to a fixed storage folder, so an image named rose.png
        // resolves to .../upload/images/rose.png.
        StorageReference storage = DongDuaApp.getFirebaseStorage().getReferenceFromUrl(
                "gs://media-store.example/upload/images/" + giftItem.getImage());
        GlideApp.with(parent.getContext())
                .load(storage)
                .into(img);
        TextView textView = rowView.findViewById(R.id.gift_grid_item_price);
        // Appending "" makes the price a string, so setText shows the number instead of treating
        // an int as a resource id.
        textView.setText(giftItem.getPrice()+"");
        return rowView;

    }
}
