/*
 * Command-line walk through the E-Form library. It registers a template zip under the next version
 * of the given id, then fills that template's default data from name=value arguments. It validates
 * the data and stores it only when valid, then prints whatever has been saved. The arguments are,
 * in order, the zip path, the template id and any number of name=value pairs; the first two are
 * required.
 */
package wfc.facility.eform4.sample;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;

/**
 * SampleEFormExample类
 * 
 * 以库的方式使用E-Form的示例：注册模版、填写并校验一份数据、保存并列出数据。
 * 
 * 用法：SampleEFormExample 模版ZIP 模版ID 属性名=值 ...
 */
public class SampleEFormExample {

    public static void main(String[] args) throws IOException {
        EFormHelper helper = EFormManager.getEFormHelper();

        // 以下一个版本号注册模版到配置的E-Form存放路径中。
        int eFormVer = helper.getEFormLatestVersion(args[1]) + 1;
        InputStream is = new FileInputStream(args[0]);
        // The version passed is one above the latest registered version, so a template whose
        // latest version is 3 is registered as 4.
        EForm eForm = helper.registerEForm(args[1], eFormVer, is);
        is.close();
        if (eForm == null) {
            System.out.println("模版注册失败: " + args[0]);
            return;
        }
        System.out.println(new StringBuffer("已注册 ").append(args[1]).append(" 版本 ").append(eFormVer).toString());

        // 取默认数据，按 属性名=值 填写。
        EFormData data = eForm.getEFormData(null);
        for (int i = 2; i < args.length; i++) {
            // Splits at the first '=' only, so memo=a=b sets memo to a=b. An argument without '='
            // makes indexOf return -1 and substring throw. Only the first item of that name is
            // set.
            String name = args[i].substring(0, args[i].indexOf('='));
            data.getEFormDataItem(name)[0].value = args[i].substring(args[i].indexOf('=') + 1);
        }

        // 校验通过才保存。
        boolean valid = data.validate();
        System.out.println(valid ? "数据有效" : "数据无效，未保存");
        if (valid) {
            eForm.setEFormData(data);
            System.out.println(data);
        }
        System.out.println("已保存的数据: " + eForm.queryEFormData(null));
    }
}
