package com.synomex.messaging;

import com.synomex.App;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Push: the device's token, from the push stand-in, reaches the stand-in backend. */
public class PushTest extends AppTest {

    @Test
    public void tokenIsRegistered() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        // What PushRegistrar.register starts once Play services answer (not present in this host).
        new RegistrationTask(App.getInstance(), PushRegistrar.getInstance(), RegistrationTask.RegistrationAction.REGISTER).execute();
        waitUntil("the token at the stand-in", () -> !backend.store().pushIdsOf(alice).isEmpty());
        assertEquals(PushRegistrar.getRegistrationId(App.getInstance()), backend.store().pushIdsOf(alice).get(0));
    }
}
