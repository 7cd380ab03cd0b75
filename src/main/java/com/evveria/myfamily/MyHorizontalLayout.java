/*
 * A horizontal strip of photo thumbnails backed by two parallel lists of file paths and photo ids.
 * Each addItem call appends to both lists and inflates an item view whose position matches its
 * list index. Each item has a magnify control that opens a PictureDialog and a remove control that
 * deletes the photo row and hides the item. This class only appends to the lists and hides views,
 * so stored positions stay valid.
 */
package com.evveria.myfamily;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MyHorizontalLayout extends LinearLayout {
    /**
     * Kept parallel to itemIds: index i in both lists describes the same item and matches the
     * position stored in that item's tags.
     */
    ArrayList<String> itemPaths = new ArrayList<String>();
    ArrayList<Integer> itemIds = new ArrayList<Integer>();//photo_id in the photo table

    Context context;

    public MyHorizontalLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MyHorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyHorizontalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    void addItem(String path,Integer id) {
        // Read before adding, so it is the new item's index: with two items already present,
        // position is 2.
        int position = itemPaths.size();
        this.itemPaths.add(path);
        this.itemIds.add(id);
        this.addView(createItemView(position));//single item view
    }

    public View createItemView(int position) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.horizontal_item, null);
        ImageView imageView = itemView.findViewById(R.id.horizontal_item_image);
        // Decodes a downsampled bitmap aimed at 250 by 250 pixels rather than loading the full
        // image.
        Bitmap bitmap = FamilyTreeUtils.decodeSampledBitmap(itemPaths.get(position), 250, 250);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final String itemPath;
        // Always true when called from addItem; the empty path applies only to an out-of-range
        // position.
        if (position < itemPaths.size()) {
            itemPath = itemPaths.get(position);
        } else {
            itemPath = "";
        }
        //magnify picture view
        final ImageView magniImage = itemView.findViewById(R.id.magni_image);
        magniImage.setTag(position);
        magniImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                PictureDialog dialog = new PictureDialog(context,itemPath,
                    "Remove",
                    new PictureDialog.PictureDialogListener() {
                        @Override
                        public void onPictureActionSelected(int btnId) {
                            switch (btnId) {
                                case R.id.img_add_or_remove:
                                    // Removing from the picture dialog does what the remove button
                                    // does: deletes the photo row and hides the view.
                                    ((View) v.getParent()).findViewById(R.id.remove_image).performClick();
                                    break;
                                default:
                                    break;
                            }
                    }
                });
                dialog.show();
            }
        });
        //remove photo view from horizontal view
        final ImageView removeImage = itemView.findViewById(R.id.remove_image);
        removeImage.setTag(position);
        removeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The view two levels above the remove control is taken as the container whose
                // child at the stored position is this item.
                final ViewGroup parent = (ViewGroup)v.getParent().getParent();
                //position = index of picture view within container (in the family photo layout)
                final String positionAsString = removeImage.getTag().toString();
                // The tag holds the position set at creation, which selects the photo id from
                // itemIds.
                int photoId = itemIds.get(Integer.parseInt(positionAsString));
                FamilyDatabase database = new FamilyDatabase(context);
                database.open();
                //delete photoId from the photo table
                database.deletePhoto(photoId);
                database.close();
                // The item is hidden rather than removed, so later positions and list indexes
                // still line up.
                parent.getChildAt(Integer.parseInt(positionAsString)).setVisibility(View.GONE);
            }
        });
        return itemView;
    }//end createItemView method
}//end MyHorizontalLayout class
