/*
 * Holds integer identifiers for animation and interpolator resources as static final fields, so
 * code can refer to each resource by field name instead of by raw number. Most fields are
 * compile-time constants, but the cj_pay fields declared without an initializer get their values
 * in the static block when the class is initialized. No value changes after that, and the class
 * cannot be instantiated.
 */
package com.bytedance.gromore;

public final class R$anim {
  /**
   * Each value follows the Android resource ID layout of a package byte, a type byte and a 16-bit
   * entry number. Here 0x7F010000 gives package 0x7F, type 0x01 and entry 0, and every field in
   * the class shares the 0x7F01 prefix.
   */
  public static final int abc_fade_in = 0x7F010000;

  public static final int abc_fade_out = 0x7F010001;

  public static final int abc_grow_fade_in_from_bottom = 0x7F010002;

  public static final int abc_popup_enter = 0x7F010003;

  public static final int abc_popup_exit = 0x7F010004;

  public static final int abc_shrink_fade_out_from_bottom = 0x7F010005;

  public static final int abc_slide_in_bottom = 0x7F010006;

  public static final int abc_slide_in_top = 0x7F010007;

  public static final int abc_slide_out_bottom = 0x7F010008;

  public static final int abc_slide_out_top = 0x7F010009;

  public static final int abc_tooltip_enter = 0x7F01000A;

  public static final int abc_tooltip_exit = 0x7F01000B;

  public static final int bullet_bottom_dialog_enter = 0x7F010018;

  public static final int bullet_bottom_dialog_exit = 0x7F010019;

  /**
   * This field has no initializer, so it is not a compile-time constant. Callers read it from this
   * class at run time rather than having the number copied into their own code, and it cannot be
   * used as a switch case label.
   */
  public static final int cj_pay_activity_add_in_animation;

  public static final int cj_pay_activity_fade_in_animation;

  public static final int cj_pay_activity_fade_out_animation;

  public static final int cj_pay_activity_remove_out_animation;

  public static final int cj_pay_expo_easeout_interpolator = 0x7F01001E;

  public static final int cj_pay_fragment_down_out_animation;

  public static final int cj_pay_fragment_up_in_animation;

  public static final int cj_pay_quadratic_easein_interpolator = 0x7F010021;

  public static final int cj_pay_slide_in_from_bottom_with_bezier;

  public static final int cj_pay_slide_out_to_bottom_with_bezier;

  public static final int cj_pay_slide_right_in;

  public static final int ec_alpha_in = 0x7F010027;

  public static final int ec_alpha_out = 0x7F010028;

  public static final int ec_base_enter = 0x7F010029;

  public static final int ec_base_exit = 0x7F01002A;

  public static final int ec_bottom_in = 0x7F01002B;

  public static final int ec_bottom_out = 0x7F01002C;

  public static final int ec_commerce_activity_in = 0x7F01002D;

  public static final int ec_commerce_activity_out = 0x7F01002E;

  public static final int ec_commerce_pre_out = 0x7F01002F;

  public static final int ec_pop_bottom_in = 0x7F010030;

  public static final int ec_pop_bottom_out = 0x7F010031;

  public static final int ec_pop_slide_in = 0x7F010032;

  public static final int ec_pop_slide_out = 0x7F010033;

  public static final int ec_slide_in = 0x7F010034;

  public static final int ec_slide_out = 0x7F010035;

  public static final int ec_zoom_in = 0x7F010036;

  public static final int ec_zoom_out = 0x7F010037;

  public static final int shopping_popup_fade_in = 0x7F01003C;

  public static final int shopping_popup_fade_out = 0x7F01003D;

  public static final int tt_text_animation_x_in = 0x7F010040;

  public static final int tt_text_animation_y_in = 0x7F010041;

  public static final int tt_text_animation_y_out = 0x7F010042;

  static {
    cj_pay_activity_add_in_animation = 0x7F01001A;
    cj_pay_activity_fade_in_animation = 0x7F01001B;
    cj_pay_activity_fade_out_animation = 0x7F01001C;
    cj_pay_activity_remove_out_animation = 0x7F01001D;
    cj_pay_fragment_down_out_animation = 0x7F01001F;
    cj_pay_fragment_up_in_animation = 0x7F010020;
    cj_pay_slide_in_from_bottom_with_bezier = 0x7F010022;
    cj_pay_slide_out_to_bottom_with_bezier = 0x7F010023;
    cj_pay_slide_right_in = 0x7F010024;
  }

  /**
   * The private constructor keeps the class a pure holder of static values.
   */
  private R$anim() {}
}
