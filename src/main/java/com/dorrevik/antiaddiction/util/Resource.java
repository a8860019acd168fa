/*
 * Fills the nested holders' static int fields with resource ids at run time, matching each field's
 * name against resources of the holder's type.
 */
package com.dorrevik.antiaddiction.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Resource ids of the SDK's layouts, views and colours, looked up by field name in the context's
 * package.
 */
public class Resource {

    public static class color {
        public static int daa_tips_content;
        public static int daa_orange;
    }

    public static class layout {
        public static int daa_tips_layout;
        public static int daa_real_name_layout;
    }

    public static class id {
        public static int daa_tips_title;
        public static int daa_tips_content;
        public static int daa_tips_remark;
        public static int daa_tips_remark2;
        public static int daa_tips_negative;
        public static int daa_tips_positive;
        public static int daa_name_ed;
        public static int daa_id_number_ed;
    }

    /**
     * Must run before any field is read; until then, and for any name missing from the package,
     * the field holds 0.
     */
    public static void init(Context context) {
        fill(context, color.class, "color");
        fill(context, layout.class, "layout");
        fill(context, id.class, "id");
    }

    private static void fill(Context context, Class<?> holder, String type) {
        // getFields returns only public fields, which every holder field here is; setInt with a
        // null target writes the static field.
        for (Field field : holder.getFields()) {
            try {
                field.setInt(null, context.getResources().getIdentifier(field.getName(), type, context.getPackageName()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
