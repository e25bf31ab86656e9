/*
 * Loads cover images for products and library items into an ImageView through Picasso, sized by
 * one of two presets, and falls back to the stored image when the first one fails. URLs that start
 * with http get width and height query parameters, and anything else is treated as a local path. A
 * lazily created shared instance runs the load.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.getawaymagazine.R;

public class JacketImageUtil {

    private static JacketImageUtil inst;

    /**
     * Created on first use and kept for the process, and it holds no state.
     */
    private static JacketImageUtil inst(){
        if(inst==null){
            inst = new JacketImageUtil();
        }
        return inst;
    }

    public static void with(final Context context, Product product, int size, ImageView imageView){
        inst().loadInto(context, getDim(context, size), imageView, product.getProductImageURL(), product.getStoredImage());
    }

    public static void with(final Context context, UserLibraryItem libraryItem, int size, ImageView imageView){
        inst().loadInto(context, getDim(context, size), imageView, libraryItem.getImageUrl(), libraryItem.getStoredImage());
    }

    private void loadInto(final Context context, final int[] dim, final ImageView view, String imageUrl, final String fallback){
        Picasso picasso = Picasso.with(context);
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        // resize(0, height) lets Picasso pick the width that keeps the aspect ratio at the target
        // height, so the width in dim only reaches the server as a query parameter.
        picasso.load(formatUrl(imageUrl, dim))
            .resize(0, dim[1])
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(view, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // Retry once with the fallback image; loadInto formats the URL itself
                    if(!StringUtils.isEmpty(fallback)){
                        loadInto(context, dim, view, fallback, null);
                    }
                }
            });
    }

    private static int[] getDim(final Context context, int size){
        int width, height;
        switch (size){
            // Size 3 selects the large jacket dimensions, and every other value uses medium.
            case 3:
                width = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_width_lg);
                height = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_height_lg);
                break;
            default:
                width = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);
                height = context.getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
                break;
        }

        return new int[]{width,height};
    }

    private static String formatUrl(String url, int[] dim){
        if(url.startsWith("http"))
            url += "?w="+dim[0]+"&h="+dim[1];
        else
            url = "file://"+url;

        return url;
    }
}
