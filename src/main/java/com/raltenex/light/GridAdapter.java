/*
 * Feeds a grid view from three parallel arrays: names give the labels and the count, images give
 * each cell's icon, and selectedImages give the icon shown instead at the one selected position.
 * getView reuses a recycled cell when offered, turns the name into a capitalised, space-separated
 * label with formatTitle, and picks the icon from the selection set by setSelectedPosition.
 */
package com.raltenex.light;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenex.R;

public class GridAdapter extends BaseAdapter {

    private Context context;
    private final String[] names;
    private final int[] images;
    private final int[] selectedImages;
    /**
     * -1 matches no position, so until setSelectedPosition is called every cell shows its normal
     * image.
     */
    int selectedPosition = -1;

    public GridAdapter(Context context, String[] names, int[] images, int[] selectedImages) {
        this.context = context;
        this.images = images;
        this.names = names;
        this.selectedImages = selectedImages;
    }
    /**
     * Lower-cases the name, splits it on underscores and capitalises each part: "TV_REPAIR"
     * becomes "Tv Repair", and the check below turns that into "TV Repair". A name that reads "CA"
     * in any letter case is returned exactly as passed in.
     */
    private String formatTitle(String title){
        String loweredTitle = title.toLowerCase();
        String[] splitTitle = loweredTitle.split("_");
        StringBuilder builder = new StringBuilder();

        for (String ss : splitTitle) {
            String newSplitTitle = ss.substring(0, 1).toUpperCase() + ss.substring(1);
            builder.append(newSplitTitle + " ");
        }

        String finalTitle = builder.toString().trim();

        if(finalTitle.toUpperCase().equals("CA")){
            finalTitle = title;
        }
        if(finalTitle.toUpperCase().equals("TV REPAIR")){
            finalTitle = finalTitle.replace("Tv", "TV");
        }

        if(finalTitle.toUpperCase().equals("CCTV SERVICE")){
            finalTitle = finalTitle.replace("Cctv", "CCTV");
        }

        if(finalTitle.toUpperCase().equals("AC REPAIR")){
            finalTitle = finalTitle.replace("Ac", "AC");
        }

        return finalTitle;
    }

    /**
     * Only stores the index; cells already drawn keep their image until the grid calls getView for
     * them again.
     */
    public void setSelectedPosition(int pos){
        selectedPosition = pos;
    }

    @Override
    public int getCount() {
        // images and selectedImages need at least as many entries as names, since getView indexes
        // all three by the same position.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is provided, so callers work by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View grid;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled cell is reused as it is; both its text and its image are set below, so
        // nothing from its previous position shows.
        if (convertView == null) {
            grid = inflater.inflate(R.layout.grid_view_item_layout, null);
        } else {
            grid = convertView;
        }
        TextView textView = (TextView) grid.findViewById(R.id.android_gridview_text);
        ImageView imageView = (ImageView)grid.findViewById(R.id.android_gridview_image);
        String finalTitle = formatTitle(names[position]);

        textView.setText(finalTitle.replace('_', ' '));

        if(position == selectedPosition){
            imageView.setImageResource(selectedImages[position]);
        } else {
            imageView.setImageResource(images[position]);
        }

        return grid;
    }
}
