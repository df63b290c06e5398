package com.talnetor.libbielibrary;

/**
 * The attribute sets of this library's views, as the generated R holds them.
 */
public final class Styleable {
    public static final int[] RoundedImage = R.styleable.RoundedImage;
    public static final int RoundedImage_radius = R.styleable.RoundedImage_radius;
    public static final int RoundedImage_round_rect_img_color = R.styleable.RoundedImage_round_rect_img_color;
    public static final int RoundedImage_round_rect_img = R.styleable.RoundedImage_round_rect_img;

    public static final int[] RWShapeView = R.styleable.RWShapeView;
    public static final int RWShapeView_rwshape_stroke_width = R.styleable.RWShapeView_rwshape_stroke_width;
    public static final int RWShapeView_rwshape_is_error = R.styleable.RWShapeView_rwshape_is_error;
    public static final int RWShapeView_rwshape_invisible_circle = R.styleable.RWShapeView_rwshape_invisible_circle;
    public static final int RWShapeView_rwshape_stroke_color = R.styleable.RWShapeView_rwshape_stroke_color;
    public static final int RWShapeView_rwshape_background_color = R.styleable.RWShapeView_rwshape_background_color;
}
