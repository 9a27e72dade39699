/*
 * Shows a static legal text screen: one of two built-in HTML documents, a privacy policy or a user
 * service agreement, is picked by the launching intent's integer "type" extra, rendered as styled
 * text, and shown under an optional title from the "title" extra. All the work happens once in
 * onCreate, in a fixed order: inflate the layout, wire the back button, look up the views, set the
 * title, then build and render the content.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hzllq.app.R;

/**
 * A full-screen page whose content is fixed for its lifetime; nothing is reloaded after onCreate,
 * so a new intent needs a new activity instance.
 */
public class WebContentActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and null until then; it receives the optional title text.
     */
    public TextView titleView;
    /**
     * Assigned in onCreate and null until then; it receives the rendered HTML body.
     */
    public TextView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first so the framework can restore state and set up the
        // window before the layout is attached.
        super.onCreate(savedInstanceState);
        // Inflating the layout must precede every findViewById below, otherwise those lookups
        // return null and the later setText calls throw.
        setContentView(R.layout.activity_web_content);
        
        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        
        // These ids must exist in activity_web_content, or the lookups yield null and the text
        // calls crash.
        titleView = findViewById(R.id.tvTitle);
        contentView = findViewById(R.id.tvContent);
        findViewById(R.id.loadingView);
        
        // 设置标题
        String title = getIntent().getStringExtra("title");
        // With no "title" extra, whatever text the layout gives tvTitle stays in place.
        if (title != null) {
            titleView.setText(title);
        }
        
        // 获取类型并设置内容
        int type = getIntent().getIntExtra("type", 1);
        // Both branches below overwrite this, so the empty value is never rendered.
        String content = "";
        
        // Only the value 2 selects the privacy policy; a missing extra falls back to 1 and, like
        // any other value such as 3, shows the user agreement.
        if (type == 2) { // 隐私政策
            // The text is HTML so that section headings can use bold tags and line breaks come
            // from br tags, which the renderer turns into spans and newlines.
            content = "<b>隐私政策</b><br/><br/>" +
                    "你好盒子（以下简称「我们」）非常重视用户的隐私和个人信息保护。" +
                    "本隐私政策将向您说明我们如何收集、使用、存储和保护您的个人信息。<br/><br/>" +
                    
                    "<b>一、我们收集的信息</b><br/>" +
                    "1. <b>账号信息</b>：当您注册账号时，我们会收集您的用户名、密码、手机号码、邮箱地址等信息。<br/>" +
                    "2. <b>设备信息</b>：我们会收集您的设备型号、操作系统版本、设备标识符等信息，用于提供更好的服务。<br/>" +
                    "3. <b>使用信息</b>：我们会收集您使用本应用的相关信息，包括浏览记录、搜索记录、收藏记录等。<br/>" +
                    "4. <b>位置信息</b>：在您授权的情况下，我们可能会收集您的位置信息，用于提供本地化服务。<br/><br/>" +
                    
                    "<b>二、我们如何使用您的信息</b><br/>" +
                    "1. 提供、维护和改进我们的服务；<br/>" +
                    "2. 向您发送服务通知和更新信息；<br/>" +
                    "3. 进行数据分析，以改善用户体验；<br/>" +
                    "4. 保护我们服务的安全和完整性；<br/>" +
                    "5. 遵守法律法规的要求。<br/><br/>" +
                    
                    "<b>三、信息的存储和保护</b><br/>" +
                    "1. 我们会采取合理的安全措施来保护您的个人信息，防止未经授权的访问、使用或泄露。<br/>" +
                    "2. 您的个人信息将存储在中国境内的服务器上。<br/>" +
                    "3. 我们会在实现本隐私政策所述目的所必需的期限内保留您的个人信息。<br/><br/>" +
                    
                    "<b>四、信息的共享</b><br/>" +
                    "我们不会向第三方出售、出租或交换您的个人信息，但以下情况除外：<br/>" +
                    "1. 获得您的明确同意；<br/>" +
                    "2. 根据法律法规的要求或政府部门的强制性要求；<br/>" +
                    "3. 为保护我们的合法权益而必须披露的情况。<br/><br/>" +
                    
                    "<b>五、您的权利</b><br/>" +
                    "1. <b>访问权</b>：您有权访问我们持有的关于您的个人信息。<br/>" +
                    "2. <b>更正权</b>：如果您发现我们持有的关于您的信息不准确，您有权要求我们更正。<br/>" +
                    "3. <b>删除权</b>：在某些情况下，您有权要求我们删除您的个人信息。<br/>" +
                    "4. <b>撤回同意</b>：您可以随时撤回您之前给予的同意。<br/><br/>" +
                    
                    "<b>六、Cookie和类似技术</b><br/>" +
                    "我们可能会使用Cookie和类似技术来收集和存储您的信息。您可以通过浏览器设置来管理Cookie。<br/><br/>" +
                    
                    "<b>七、未成年人保护</b><br/>" +
                    "我们非常重视对未成年人个人信息的保护。如果您是未满18周岁的未成年人，请在监护人的陪同下阅读本隐私政策，" +
                    "并在取得监护人同意后使用我们的服务。<br/><br/>" +
                    
                    "<b>八、隐私政策的更新</b><br/>" +
                    "我们可能会不时更新本隐私政策。更新后的隐私政策将在本应用上发布，并在发布时生效。<br/><br/>" +
                    
                    "<b>九、联系我们</b><br/>" +
                    "如果您对本隐私政策有任何疑问、意见或建议，请通过应用内的「关于我们」页面获取联系方式与我们联系。<br/><br/>" +
                    
                    "最后更新日期：2024年1月1日";
        } else { // 用户协议
            // Default branch, reached for every type other than 2.
            content = "<b>用户服务协议</b><br/><br/>" +
                    "欢迎使用你好盒子！在使用本应用之前，请您仔细阅读以下协议条款。<br/><br/>" +
                    
                    "<b>一、服务条款的确认和接纳</b><br/>" +
                    "1. 本应用的各项服务的所有权和运作权归你好盒子所有。<br/>" +
                    "2. 用户在使用本应用服务前，需要仔细阅读本协议，如用户不同意本服务协议及/或随时对其的修改，用户可以主动取消本应用提供的服务。<br/>" +
                    "3. 用户一旦注册或使用本应用服务，即视为用户已了解并完全同意本服务协议各项内容。<br/><br/>" +
                    
                    "<b>二、用户注册</b><br/>" +
                    "1. 用户注册成功后，本应用将给予每个用户一个用户账号及相应的密码，该用户账号和密码由用户负责保管。<br/>" +
                    "2. 用户应当对以其用户账号进行的所有活动和事件负法律责任。<br/>" +
                    "3. 用户不得以任何形式转让或授权他人使用自己的账号。<br/><br/>" +
                    
                    "<b>三、使用规则</b><br/>" +
                    "1. 用户在使用本应用服务时，必须遵守中华人民共和国相关法律法规的规定。<br/>" +
                    "2. 用户不得利用本应用服务从事以下活动：<br/>" +
                    "   (1) 发布、传送、传播、储存违反国家法律法规禁止的内容；<br/>" +
                    "   (2) 发布、传送、传播、储存侵害他人名誉权、肖像权、知识产权等合法权益的内容；<br/>" +
                    "   (3) 恶意虚构事实、隐瞒真相以误导、欺骗他人；<br/>" +
                    "   (4) 发布、传送、传播广告信息及垃圾信息；<br/>" +
                    "   (5) 其他法律法规禁止的行为。<br/><br/>" +
                    
                    "<b>四、服务变更、中断或终止</b><br/>" +
                    "1. 如因系统维护或升级的需要而需暂停网络服务，本应用将尽可能事先进行通告。<br/>" +
                    "2. 如发生下列任何一种情形，本应用有权随时中断或终止向用户提供服务而无需通知用户：<br/>" +
                    "   (1) 用户提供的个人资料不真实；<br/>" +
                    "   (2) 用户违反本协议中规定的使用规则。<br/><br/>" +
                    
                    "<b>五、知识产权</b><br/>" +
                    "1. 本应用提供的服务中包含的任何文本、图片、图形、音频和/或视频资料均受版权、商标和/或其它财产所有权法律的保护。<br/>" +
                    "2. 未经相关权利人同意，上述资料均不得在任何媒体直接或间接发布、播放、出于播放或发布目的而改写或再发行。<br/><br/>" +
                    
                    "<b>六、免责声明</b><br/>" +
                    "1. 本应用不保证服务一定能满足用户的要求，也不保证服务不会中断，对服务的及时性、安全性、准确性也都不作保证。<br/>" +
                    "2. 对于因不可抗力或本应用不能控制的原因造成的网络服务中断或其它缺陷，本应用不承担任何责任。<br/><br/>" +
                    
                    "<b>七、协议修改</b><br/>" +
                    "本应用有权随时修改本协议的任何条款，一旦本协议的内容发生变动，本应用将会在相关页面上公布修改后的协议内容。<br/><br/>" +
                    
                    "<b>八、联系方式</b><br/>" +
                    "如果您对本协议有任何疑问，请通过应用内的「关于我们」页面获取联系方式。<br/><br/>" +
                    
                    "最后更新日期：2024年1月1日";
        }
        
        // FROM_HTML_MODE_COMPACT exists only from API 24 onward; compact mode puts a single
        // newline between block elements, and bold tags become bold spans in the TextView.
        contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
    }
}
