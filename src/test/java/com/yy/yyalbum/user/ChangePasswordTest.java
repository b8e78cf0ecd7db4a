/*
 * Changes the logged-in user's password twice through UserInfoModel, first with a wrong old hash
 * and then with the registered one, and checks the server fake's stored hash after each attempt.
 */
package com.yy.yyalbum.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A password change the server refuses is reported as failed; an accepted one as done. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    /**
     * Hex text whose ASCII bytes, not decoded bytes, are sent; the server then stores it as this
     * same string.
     */
    private static final String NEW_MD5 = "0123456789abcdef0123456789abcdef";

    @Test
    public void refusedChangeFailsAndAcceptedChangeIsStored() {
        final long phone = TestSession.registerAndLogin("Pat");
        final UserInfoModel users = YYAlbumApplication.instance().getModel(UserInfoModel.class);

        int wrongOld = TestSession.await(l -> users.changePwd("ffffffffffffffffffffffffffffffff".getBytes(),
                NEW_MD5.getBytes(), l));
        assertNotEquals(0, wrongOld);
        // A refused change must leave the stored hash exactly as registered.
        assertEquals(TestSession.PASSWORD_MD5, TestSession.server().account(String.valueOf(phone)).passwordMd5);

        assertEquals(0, TestSession.await(l -> users.changePwd(TestSession.PASSWORD_MD5.getBytes(),
                NEW_MD5.getBytes(), l)));
        assertEquals(NEW_MD5, TestSession.server().account(String.valueOf(phone)).passwordMd5);
    }
}
