/*
 * Renders each contact as a row with a type icon and its value, turning the value into a tappable
 * phone, email or web link depending on the contact type.
 */
package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.dto.insertions.Contact;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {

    public ContactAdapter(Context appContext, List<Contact> contacts) {
        super(appContext, 0, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = getItem(position);

        // Recycled rows are reused; only the text and, for a known type, the icon and links are
        // set here.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_item_list, parent, false);
        }

        final ImageView icon = convertView.findViewById(R.id.icon);
        final TextView value = convertView.findViewById(R.id.value);

        value.setText(contact.getContactValue());

        // Upper-casing makes the match case-insensitive, so "email" and "Email" both pick the
        // email branch; MOBILE and TELEPHONE differ only in icon, and a type matching no case
        // leaves the icon and links untouched.
        String type = contact.getContactType().toUpperCase();
        switch (type) {
            case "MOBILE":
                icon.setImageResource(R.mipmap.mobile_icon);
                Linkify.addLinks(value, Linkify.PHONE_NUMBERS);
                break;

            case "TELEPHONE":
                icon.setImageResource(R.mipmap.telefono_icon);
                Linkify.addLinks(value, Linkify.PHONE_NUMBERS);
                break;

            case "EMAIL":
                icon.setImageResource(R.mipmap.email_icon);
                Linkify.addLinks(value, Linkify.EMAIL_ADDRESSES);
                break;

            case "WEB":
                icon.setImageResource(R.mipmap.website_icon);
                Linkify.addLinks(value, Linkify.WEB_URLS);
                break;
        }

        return convertView;
    }
}
