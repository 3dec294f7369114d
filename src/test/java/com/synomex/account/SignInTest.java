package com.synomex.account;

import android.content.Intent;

import com.synomex.MainActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Sign-in with email and password through the sign-in screens, team choice included. */
public class SignInTest extends AppTest {

    @Test
    public void signsIntoTheChosenTeam() throws Exception {
        Intent next = SignInScreen.as("alice@company.example", "alice-pass", "secondteam");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5f1e0c0a2b3c4d5e6f708205", AuthenticatedUser.getInstance().getUserId());
    }
}
