package com.obtarel.raqeb.misc.validation;

import com.mobsandgeeks.saripaar.AnnotationRule;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Check the entered value is greater than or less than the min and max value, not allow 0 or greater than 1M, default accept
 */
public class SizeMinRule extends AnnotationRule<SizeMinMax, String> {

    /**
     * Takes its settings from the SizeMinMax annotation on the field being checked.
     */
    protected SizeMinRule(SizeMinMax sizeMinMax) {

        super(sizeMinMax);
    }

    @Override
    public boolean isValid(String s) {

        // Starts as valid, so text that is not a number passes.
        boolean status = true;

        try {

            // Only parsable numbers are range checked.
            if (NumberUtils.isParsable(s)) {
                double dIn = Double.valueOf(s);

                // Accepts values above 0 up to and including 1,000,000, e.g. 0.5 and 1000000 pass,
                // 0 and 1000000.5 fail.
                if (dIn <= 0 || dIn > 1000000) {
                    status = false;
                }
            }

        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;
    }
}
