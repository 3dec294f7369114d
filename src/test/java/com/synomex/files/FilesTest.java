package com.synomex.files;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files in a chat, between two users against the stand-in: here the app is one user's, the other
 * side is a Peer.
 */
public class FilesTest extends AppTest {

    @Test
    public void photoPickedInTheChatIsUploadedAndReachesTheOtherMember() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(bob.userId) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", Contact2.findByUserId(bob.userId))).setup().get();

        File photo = new File(App.getInstance().getCacheDir(), "beach.png");
        Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.attach_button).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        JSONObject received = bob.event("newChatMessages");
        assertEquals(1, received.getInt("contentType"));
        // What Bob downloads is the app's copy of the photo, as it was sent.
        File sent = new File(ChatMessage.getMessageByMessageId(received.getString("messageID")).getAttachment().getLocalPath());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), bob.download(received.getString("mediaID")));
        bob.close();
    }
}
