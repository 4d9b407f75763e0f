/*
 * Checks that JWTUtils decodes a token's header and payload into JSON, and that
 * PermissionUtils.isAuthorized tells granted permissions from ungranted ones.
 */
package com.solvimex.devwrapper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void jwtGivesItsHeaderAndPayload() throws Exception {
        // {"alg":"HS256","typ":"JWT"} . {"sub":"ü>?","name":"Jo"} (URL-safe alphabet, no padding)
        JWTUtils jwt = new JWTUtils("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiLDvD4_IiwibmFtZSI6IkpvIn0.c2ln");
        assertEquals("HS256", jwt.getHeader().getString("alg"));
        // Getting ü back checks that the decoded payload bytes are read as UTF-8.
        assertEquals("ü>?", jwt.getPayload().getString("sub"));
        assertEquals("Jo", jwt.getPayload().getString("name"));
    }

    @Test
    public void isAuthorizedOnlyForAGrantedPermission() {
        // A plain Activity is enough here; the grant is made on its application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionUtils permissions = new PermissionUtils(activity);
        assertTrue(permissions.isAuthorized(Manifest.permission.CAMERA));
        // This permission is never granted here, so it must read as unauthorized.
        assertFalse(permissions.isAuthorized(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
