package com.synomex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.synomex.App;
import com.synomex.model.ChatMessage;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The app, started from its manifest, keeps a chat message in its own database through
 * SynomexContentProvider and reads it back with the conversation query.
 */
public class SynomexContentProviderTest extends AppTest {

    @Test
    public void chatMessageIsStoredAndReadBack() throws Exception {
        Context context = App.getInstance().getApplicationContext();
        SignIn.as(SignIn.ALICE);
        String bob = backend.store().userByEmail(SignIn.BOB).getString("userID");

        ChatMessage message = ChatMessage.newOutgoing(bob, false, 0);
        message.setPayload("Lunch at noon?");
        message.saveToDatabase(context);

        List<ChatMessage> conversation = ChatMessage.getConversation(context, bob, false, 20);
        assertEquals(1, conversation.size());
        assertEquals(message.getMessageId(), conversation.get(0).getMessageId());
        assertEquals("Lunch at noon?", conversation.get(0).getContent().getText());
    }

    /** A database the previous release stored (version 42, no privacy columns yet) is upgraded when opened. */
    @Test
    public void anEarlierReleasesDatabaseGetsThePrivacyColumns() {
        Context context = App.getInstance().getApplicationContext();
        context.deleteDatabase("acorndb.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("acorndb.db"), null);
        old.execSQL("CREATE TABLE User ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE, name TEXT )");
        old.setVersion(42);
        old.close();

        SQLiteDatabase db = new AcornDatabaseHelper(context).getWritableDatabase();
        db.rawQuery("SELECT privacy_lastseen, privacy_profile, privacy_about, isWhiteListed FROM User", null).close();
        db.close();
    }
}
