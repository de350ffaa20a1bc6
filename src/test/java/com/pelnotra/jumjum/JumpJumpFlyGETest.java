/*
 * Checks under Robolectric that starting the game activity puts a Cocos2dx GL surface view first
 * in its content and sets the Billing language from the device locale. It also checks that
 * Billing's other static calls then give fixed empty answers. Before each test,
 * SdkTestSupport.reset clears the SDK singletons so no earlier test's state carries over.
 */
package com.pelnotra.jumjum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.pelnotra.tgsdklib.SdkTestSupport;
import com.zaltarix.jjfge.Billing;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class JumpJumpFlyGETest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    /**
     * Each call builds and sets up a new activity, so after a qualifier change the next call
     * starts one that reads the new locale.
     */
    private String startedLanguage() {
        ActivityController<JumpJumpFlyGE> controller = Robolectric.buildActivity(JumpJumpFlyGE.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        return Billing.getLanguage();
    }

    @Test
    public void startsWithTheLanguageOfTheLocale() {
        assertEquals("ENG", startedLanguage());
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("CHN", startedLanguage());
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("CHT", startedLanguage());
    }

    @Test
    public void otherBillingCallsAnswerAsTheActivityDoes() {
        startedLanguage();
        Billing.showDialog("hello");
        assertEquals("", Billing.inAppRestore(1));
        assertEquals(0, Billing.getRestoreCount());
        assertEquals(0, Billing.getProductCount());
        // With no products loaded (count 0), even the SKU that PurchaseTest buys has no price and
        // comes back as four dashes.
        assertEquals("----", Billing.getPriceInfoBy("jjfre.1000_rubies"));
    }
}
