/*
 * Reads the device address book through the contacts provider in two passes. loadContacts turns
 * every contact row into a Contact and keys it by contact id, then hands that map to loadEmails.
 * loadEmails walks all email rows and attaches each address to its owning contact. Both queries
 * run directly on the calling thread through loadInBackground. The caller gets the list built by
 * loadEmails, so contacts without an accepted email are not in it.
 */
package com.synomex.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactLoader {

    private final Context context;

    public ContactLoader(Context context) {
        this.context = context;
    }

    public ArrayList<Contact> loadContacts() {
        String[] contactsCols = new String[] {ContactsContract.Contacts.Data._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_URI };
        ArrayList<Contact> theList = new ArrayList<Contact>();
        CursorLoader cloader = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, contactsCols,null,null,null);
        Cursor cursor = cloader.loadInBackground();
        // Sized to the row count; loadEmails uses this map to find a contact from the CONTACT_ID
        // column of each email row.
        Map<String, Contact> resultMap = new HashMap<String, Contact>(cursor.getCount());
        if (cursor.moveToFirst()) {
            int idcol = cursor.getColumnIndex(ContactsContract.Contacts.Data._ID);
            int dncol = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            do {
                String contactID = cursor.getString(idcol);
                String displayName = cursor.getString(dncol);
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));

                Contact contact = new Contact(contactID, displayName);
                contact.photoUri = photoUri;
                resultMap.put(contactID, contact);
                theList.add(contact);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return loadEmails(resultMap);
    }

    public ArrayList<Contact> loadEmails(Map<String, Contact> resultMap) {
        String[] emailProjection = new String[] { Email.DATA, Email.TYPE, Email.CONTACT_ID };
        String emailselect = null;

        CursorLoader ecloader = new CursorLoader(context, Email.CONTENT_URI, emailProjection, emailselect, null, null);
        Cursor cemail = ecloader.loadInBackground();
        // One entry is added per accepted email, so a contact with two distinct addresses appears
        // twice in the returned list.
        ArrayList<Contact> theList = new ArrayList<Contact>();
        // Holds the lower-cased addresses already assigned across all contacts. An address seen
        // again, in any letter case, is dropped even for a different contact, so the first row in
        // cursor order keeps it.
        ArrayList<String> theEmails = new ArrayList<String>();
        if (cemail != null && cemail.moveToFirst()) {
            int emailCol = cemail.getColumnIndex(Email.DATA);
            int typeCol = cemail.getColumnIndex(Email.TYPE);
            int ciCol = cemail.getColumnIndex(Email.CONTACT_ID);
            while (!cemail.isAfterLast()) {
                String emailValue = cemail.getString(emailCol);

                String contactId = cemail.getString(ciCol);
                int type = cemail.getInt(typeCol);
                Contact ctActual = resultMap.get(contactId);
                // Email rows whose contact id was not returned by the first query are skipped; the
                // cursor must still move on or the loop would never end.
                if (ctActual == null) {
                    cemail.moveToNext();
                    continue;
                }
                if (!theEmails.contains(emailValue.toLowerCase())) {
                    // The numeric type becomes display text from the platform's resources, with
                    // "Custom" passed as the label for the custom type.
                    String label = Email.getTypeLabel(context.getResources(), type, "Custom").toString();
                    ctActual.addEmail(emailValue, label);
                    theEmails.add(emailValue.toLowerCase());
                    theList.add(ctActual);
                }
                cemail.moveToNext();
            }
        }
        if (cemail != null) {
            cemail.close();
        }
        return theList;
    }


}
