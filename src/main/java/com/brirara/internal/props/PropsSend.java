/*
 * Declares a single callback that hands over a detail as a plain Object.
 */
package com.brirara.internal.props;

public  interface PropsSend {

    public void PropsSendDetail(Object mDetail);
}
