/*
 * Drives the CCChat singleton through one start, command and close cycle inside a Robolectric game
 * activity, checking its return codes and the JSON callbacks it sends to the engine, as recorded
 * by Engine.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;

import com.netease.game.MessiahNativeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCChatTest {

    @Test
    public void voiceChatRunsOnlyWhileStartedAndItsMessagesReachTheEngine() {
        // Engine.calls is static and shared by every test class, so it is cleared before the
        // activity is built; otherwise callbacks from earlier tests would reach the final
        // assertion.
        Engine.calls.clear();
        Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        CCChat chat = CCChat.getInstance();

        // Before StartCCMini, a command is refused with -1, and the final list shows it sends
        // nothing to the engine.
        assertEquals(-1, chat.ControlMini("join", 7));
        assertEquals(0, chat.StartCCMini(true));
        assertEquals(0, chat.ControlMini("join", 7));
        chat.GetJsonData();
        assertEquals(0, chat.SetAudioFormat(2));
        assertEquals(-1, chat.SetAudioFormat(-1));
        assertEquals(0, chat.CloseCCMini());
        // A second close returns -1, so a close is accepted once per start, and the later "leave"
        // command is refused without a callback.
        assertEquals(-1, chat.CloseCCMini());
        assertEquals(-1, chat.ControlMini("leave", 8));

        // Each callback carries the JSON and then the context number that was passed in: 7 for the
        // join command and its done event, 0 for the started event.
        assertEquals(Arrays.asList("CCChat.OnGetJsonDataCallback({\"cmd\":\"join\",\"code\":0},7)",
                "CCChat.OnGetJsonDataCallback({\"event\":\"started\",\"roomMode\":true},0)",
                "CCChat.OnGetJsonDataCallback({\"event\":\"done\",\"cmd\":\"join\"},7)"), Engine.calls("CCChat.On"));
    }
}
