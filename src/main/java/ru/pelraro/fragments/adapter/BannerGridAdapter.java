/*
 * Feeds a list of ad banners to an AdapterView such as a grid, showing each banner's icon, title
 * and description. Views are recycled through a holder stored in the view tag. Icons load through
 * the application's image loader, with a placeholder bitmap decoded once in the constructor. The
 * first time a banner with a given id is displayed, a show event is sent through AdmanService. The
 * id list that guards this lives as long as the adapter, so rebinding or scrolling back does not
 * send the event again.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class BannerGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<Banner> banners;
    private final MailImageLoader imageLoader;
    private final LayoutInflater inflater;
    private final int iconSize;
    private final Bitmap placeholder;
    /**
     * Ids of banners whose show event has been sent; each contains check scans every id seen so
     * far.
     */
    private List<String> loggedIds = new ArrayList<>();

    @Override
    public Object getItem(int i) {
        return getBanner(i);
    }

    public BannerGridAdapter(List<Banner> banners, Context context) {
        this.banners = banners;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        inflater = LayoutInflater.from(context);
        // getDimension returns a float, and the cast truncates it to whole pixels.
        iconSize = (int) context.getResources().getDimension(R.dimen.adman_all_apps_item_icon_size);
        this.context = context;
        placeholder = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_adman_all_apps_placeholder);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    public Banner getBanner(int i) {
        return banners.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id follows the slot, not the banner.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so layout params declared on the item's XML root are
            // not applied.
            convertView = inflater.inflate(R.layout.adman_all_apps_list_item, null);
            BannerGridViewHolder holder = new BannerGridViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        }

        Banner banner = banners.get(position);
        BannerGridViewHolder holder = (BannerGridViewHolder) convertView.getTag();
        loadIcon(banner, holder.icon);
        holder.title.setText(banner.getTitle());
        holder.description.setText(banner.getDescription());
        // Ids are compared with equals through List.contains, so two banners sharing an id produce
        // a single show event.
        if (!loggedIds.contains(banner.getBannerId())) {
            loggedIds.add(banner.getBannerId());
            AdmanService.sendBannerShow(context, banner);
        }
        return convertView;
    }

    private void loadIcon(Banner banner, ImageView icon) {
        imageLoader.displayFileWithPlaceholder(icon, banner.getIconHd(), iconSize, context, placeholder);
    }

    private static class BannerGridViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }
}
