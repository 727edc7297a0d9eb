package com.obtarel.raqeb.misc.validation;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field annotation that checks the entered value is a number within the allowed size range.
 */
@ValidateUsing(SizeMinRule.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SizeMinMax {

    /**
     * Message resource shown when the value is out of range
     */
    public int messageResId() default -1;

    /**
     * Position of this rule among the field's rules; -1 means no order is set.
     */
    public int sequence() default -1;

    /**
     * Message shown when the value is out of range
     */
    public String message() default "Oops... too pricey";

}
