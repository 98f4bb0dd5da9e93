/*
 * Shows address book contacts in a RecyclerView and also supplies a StickyHeaderDecoration with
 * letter headers and a divider. Each row shows an avatar, a name and an email, and tapping a row
 * passes its contact to an AddressBookListener. Header ids and header drawables both come from the
 * upper-cased first character of the display name, so neighbouring contacts with the same initial
 * share one header id. setContacts replaces the list without notifying RecyclerView.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.StickyHeaderDecoration;
import ru.pelraro.fragments.view.TextDrawable;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.AddressBookListener;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class ContactsAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.HeaderProvider {

    private final Context context;
    private List<Contact> contacts;
    private final LayoutInflater inflater;
    private final MailImageLoader imageLoader;
    private final int avatarSize;
    private Drawable divider;
    private final AddressBookListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindContact((ContactViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    public ContactsAdapter(Context context, AddressBookListener listener) {
        this.context = context;
        // Starts with an empty list, so getItemCount is zero until setContacts is called.
        contacts = new ArrayList<>();
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
        divider = this.context.getResources().getDrawable(R.drawable.address_book_divider);

    }

    public void setContacts(List<Contact> contacts) {
        // Makes no notify call; the caller has to refresh the RecyclerView after replacing the
        // list.
        this.contacts = contacts;
    }

    public ContactViewHolder inflateHolder(ViewGroup parent, int position) {
        View itemView = inflater.inflate(R.layout.address_book_list_item, parent, false);
        return new ContactViewHolder(itemView);
    }

    public void bindContact(ContactViewHolder holder, int position) {
        final Contact contact = contacts.get(position);
        imageLoader.displayAvatarForAccount(holder.avatar, contact.getEmail(), contact.getDisplayName(), avatarSize, context);
        holder.name.setText(contact.getDisplayName());
        holder.email.setText(contact.getEmail());
        // A new listener is created on each bind and captures this position's contact, replacing
        // the one left from the holder's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactSelected(contact);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the contact; RecyclerView uses them only when stable ids are enabled.
        return contacts.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public Drawable getDividerDrawable() {
        return divider;
    }

    @Override
    public Drawable getHeaderDrawable(int position) {
        // Builds a new drawable and reads the color and sizes from resources on every call.
        String letter = getInitial(contacts.get(position));
        final int color = context.getResources().getColor(R.color.contrast_primary);
        final int textSize = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_text_size);
        final int width = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_width);
        final int height = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_height);
        return new LetterDrawable(letter, color, textSize, width, height);
    }

    @Override
    public int getHeaderId(int position) {
        String letter = getInitial(contacts.get(position));
        // The id is the initial's character code, so 'A' gives 65. A contact with an empty name
        // gets 0, so all such contacts share one header.
        return letter.length() > 0 ? letter.charAt(0) : 0;
    }

    private String getInitial(Contact contact) {
        // TextUtils.isEmpty covers both null and empty names, and only the first character is
        // upper-cased.
        return TextUtils.isEmpty(contact.getDisplayName()) ? "" : contact.getDisplayName().substring(0,1).toUpperCase();
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView name;
        private TextView email;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            name = (TextView) itemView.findViewById(R.id.contact_name);
            email = (TextView) itemView.findViewById(R.id.contact_email);
        }
    }

    private static class LetterDrawable extends TextDrawable {

        public LetterDrawable(String letter, int color, int textSize, int width, int height) {
            super(letter, createPaint(color, textSize));
            // Fixed bounds give every header the same size, whatever the letter.
            setBounds(0, 0, width, height);
        }

        private static Paint createPaint(int color, int textSize) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // With RIGHT alignment, the x coordinate the text is drawn at marks its right edge.
            paint.setTextAlign(Paint.Align.RIGHT);
            return paint;
        }
    }
}
