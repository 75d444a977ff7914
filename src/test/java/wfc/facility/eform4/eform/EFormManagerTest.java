/*
 * Checks which settings E-Form reads and which helper EFormManager hands out. It relies on the
 * base class to reset the settings and the stored helper after each test.
 */
package wfc.facility.eform4.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.exception.EFormHelperUnsetException;
import wfc.facility.eform4.exception.EFormMissingConfigItemException;
import wfc.facility.eform4.sample.SampleEFormHelper;
import wfc.facility.eform4.worklog.WorkLogEFormHelper;

/** Job 10: the settings and the helper they name. */
public class EFormManagerTest extends EFormTestSupport {

	@Test
	public void settingsNameTheRootAndTheHelper() {
		assertEquals(root.getPath(), EFormConfig.getEFormPath());
		// With eform4.path cleared, the older eform.path setting supplies the root.
		System.clearProperty("eform4.path");
		System.setProperty("eform.path", "/old/root");
		try {
			assertEquals("/old/root", EFormConfig.getEFormPath());
		} finally {
			System.clearProperty("eform.path");
		}
		System.setProperty("eform.action.save.url", "save.jsp");
		try {
			assertEquals("save.jsp", EFormConfig.getEFormActionUrl("save"));
		} finally {
			System.clearProperty("eform.action.save.url");
		}

		// With no helper setting the default is SampleEFormHelper; eform.helper.instance names
		// another class by its full name.
		assertTrue(EFormManager.getEFormHelper() instanceof SampleEFormHelper);
		System.setProperty("eform.helper.instance", "wfc.facility.eform4.worklog.WorkLogEFormHelper");
		assertTrue(EFormManager.getEFormHelper() instanceof WorkLogEFormHelper);
		EFormHelper helper = new SampleEFormHelper();
		// eform.helper.instance still names WorkLogEFormHelper at this point, so a helper set
		// directly takes precedence over the setting.
		EFormManager.setEFormHelper(helper);
		assertSame(helper, EFormManager.getEFormHelper());
	}

	@Test(expected = EFormMissingConfigItemException.class)
	public void noRootSettingIsRefused() {
		System.clearProperty("eform4.path");
		// Neither root setting is present, so this call chain must throw
		// EFormMissingConfigItemException.
		EFormManager.getEFormHelper().getAllEFormID();
	}

	@Test(expected = EFormHelperUnsetException.class)
	public void aWrongHelperClassIsRefused() {
		// A class name that cannot be loaded gives EFormHelperUnsetException instead of a default
		// helper.
		System.setProperty("eform.helper.instance", "wfc.facility.eform4.NoSuchHelper");
		EFormManager.getEFormHelper();
	}
}
