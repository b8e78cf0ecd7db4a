package com.yy.yyalbum.im.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The content formats of the message kinds, as YYMessage reads and writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YYMessageTest {

    @Test
    public void kindsAreTakenFromTheContentPrefix() {
        assertEquals(0, YYMessage.typeOfMessage(null));
        // A prefix that is not at the start of the content leaves the kind at 0, as for null.
        assertEquals(0, YYMessage.typeOfMessage("hello /{rmpicture:"));
        assertEquals(1, YYMessage.typeOfMessage("/{rmpicture:{\"photo_md5_list_todo\":[\"a\"]}"));
        assertEquals(3, YYMessage.typeOfMessage("/{rmtextpicture:{\"albumId\":1}"));
        assertEquals(4, YYMessage.typeOfMessage("/{rmexpand:{\"type\":1}"));
        assertNotNull(YYMessage.getInstanceAndValidate("plain text"));
        // A prefix with broken JSON gives null, while plain text gives an instance.
        assertNull(YYMessage.getInstanceAndValidate("/{rmpicture:not json"));
    }

    @Test
    public void pictureMessageMovesTodoToDoneWhenSent() {
        YYMessage msg = YYMessage.getInstanceAndValidate("/{rmpicture:{\"photo_md5_list_todo\":[\"m1\",\"m2\"]}");
        assertEquals(Arrays.asList("m1", "m2"), msg.getPhotodMd5sOfTodo());
        assertTrue(msg.getPhotoMd5sOfDone().isEmpty());
        // Reading the message again from msg.content below shows that the done list is written
        // into the content, not only into the object.
        msg.setPicMsgDone();
        assertEquals(1, YYMessage.typeOfMessage(msg.content));
        assertTrue(msg.getPhotodMd5sOfTodo().isEmpty());
        assertEquals(Arrays.asList("m1", "m2"), YYMessage.getInstance(msg.content).getPhotoMd5sOfDone());
    }

    @Test
    public void noticeRoundTripsThroughItsContent() {
        YYNoticeMessage rejected = new YYNoticeMessage();
        rejected.setText("not delivered");
        // getInstance picks the notice subclass from the content; parse must run before the text
        // getters.
        YYMessage stored = YYMessage.getInstance(rejected.content);
        assertTrue(stored instanceof YYNoticeMessage);
        ((YYNoticeMessage) stored).parse();
        assertEquals("not delivered", ((YYNoticeMessage) stored).getText());
        // A notice with no clickable part returns an empty string, not null.
        assertEquals("", ((YYNoticeMessage) stored).getClickableText());

        YYMessage invite = YYNoticeMessage.genClickableNotice("Back up your photos. Join", "Join");
        YYNoticeMessage read = (YYNoticeMessage) YYMessage.getInstance(invite.content);
        read.parse();
        assertEquals(2, YYMessage.typeOfMessage(read.content));
        assertEquals("Back up your photos. Join", read.getText());
        // "Back up your photos. " is 21 characters long, so the clickable "Join" is the trailing
        // word of the text.
        assertEquals(21, read.getText().indexOf(read.getClickableText()));
    }

    @Test
    public void outgoingIsDoneOnceNoLongerInFlight() {
        YYMessage msg = new YYMessage();
        // A new message has id -1.
        assertEquals(-1, msg.id);
        // Status values 1, 2 and 10 count as not done, while 3 and 5 count as done.
        for (int st : new int[] { 1, 2, 10 }) {
            msg.status = st;
            assertFalse(msg.isOutStatusDone());
        }
        msg.status = 3;
        assertTrue(msg.isOutStatusDone());
        msg.status = 5;
        assertTrue(msg.isOutStatusDone());
    }
}
