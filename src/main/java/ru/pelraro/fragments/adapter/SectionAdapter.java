/*
 * Builds the rows of an ad-section list. Each section gets a header with a badge when it has
 * highlighted banners, each banner gets a row with its icon and highlight marker, and each section
 * ends with a footer labelled with the "more" string and a fixed icon.
 * AbstractAdmanSectionsAdapter decides which row type appears at which position; this class only
 * inflates and fills the rows. Banner and footer rows share one layout and holder type. Icons load
 * through the application's image loader, with a placeholder decoded once in the constructor.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.adapter.AbstractAdmanSectionsAdapter;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class SectionAdapter extends AbstractAdmanSectionsAdapter {

    private final LayoutInflater inflater;
    private final MailImageLoader imageLoader;
    private final int iconSize;
    private final Bitmap placeholder;

    public SectionAdapter(Context context) {
        // With no sections given, the adapter starts from an empty list.
        this(context, new ArrayList<Section>());
    }

    public SectionAdapter(Context context, List<Section> sections) {
        super(sections, context);
        inflater = LayoutInflater.from(context);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        iconSize = (int) context.getResources().getDimension(R.dimen.adman_left_icon_size);
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_adman_folders_placeholder);
    }

    @Override
    protected View getSectionView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so layout params declared on the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.folder_list_section_item, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intercepts clicks so that tapping a section header does nothing.
                }
            });
        }

        SectionHolder holder = getSectionHolder(convertView);
        holder.title.setText(section.getTitle());
        // GONE also frees the badge's space when the section has no highlighted banners.
        holder.badge.setVisibility(section.hasHighlightedBanners() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private SectionHolder getSectionHolder(View convertView) {
        SectionHolder holder;
        // Returns the holder already in the view's tag when there is one; otherwise the sub-views
        // are looked up again.
        final Object tag = convertView.getTag();
        if (tag == null) {
            holder = new SectionHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.badge = convertView.findViewById(R.id.section_right_label);
        } else {
            holder = (SectionHolder) tag;
        }
        return holder;
    }

    @Override
    protected View getBannerView(int position, Banner banner, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerHolder holder = getBannerHolder(convertView);
        holder.title.setText(banner.getTitle());
        loadIcon(banner, holder.icon);
        // GONE hides the highlight marker and frees its space for banners that do not need
        // highlighting.
        holder.highlight.setVisibility(banner.getNeedHighlight() ? View.VISIBLE : View.GONE);
        return convertView;
    }


    private void loadIcon(Banner banner, ImageView icon) {
        imageLoader.displayFileWithPlaceholder(icon, banner.getIconHd(), iconSize, getContext(), placeholder);
    }

    @Override
    protected View getSectionFooterView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The footer reuses the banner row layout and holder, filled with fixed text and icon
            // instead of banner data.
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerHolder holder = getBannerHolder(convertView);
        holder.title.setText(getContext().getString(R.string.more));
        // Sets a fixed resource icon directly instead of loading one through the image loader.
        holder.icon.setImageResource(R.drawable.ic_all_apps);
        return convertView;
    }

    private BannerHolder getBannerHolder(View convertView) {
        BannerHolder holder;
        // Same lookup as getSectionHolder, for the banner and footer layout.
        final Object tag = convertView.getTag();
        if (tag == null) {
            holder = new BannerHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.highlight = convertView.findViewById(R.id.icon_highlighted);
        } else {
            holder = (BannerHolder) tag;
        }
        return holder;
    }

    private static class BannerHolder {
        TextView title;
        ImageView icon;
        View highlight;
    }

    private static class SectionHolder {
        TextView title;
        View badge;
    }

}
