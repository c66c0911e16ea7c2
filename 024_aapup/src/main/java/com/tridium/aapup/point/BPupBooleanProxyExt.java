package com.tridium.aapup.point;

import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * @see com.tridium.aapup.point.BPupProxyExt
 */
public class BPupBooleanProxyExt
        extends BPupProxyExt
{
    /**
     * The external output that is written when an internal value of true is present.
     */
    public double getValueToWriteIfTrue() { return getDouble(valueToWriteIfTrue); }

    /**
     * The external output that is written when an internal value of true is present.
     */
    public void setValueToWriteIfTrue(double v) { setDouble(valueToWriteIfTrue, v, null); }

    /**
     * Value written when the point is true.
     */
    public static final Property valueToWriteIfTrue = newProperty(0, 1.0, null);

    /**
     * The external output that is written when an internal value of false is present.
     */
    public double getValueToWriteIfFalse() { return getDouble(valueToWriteIfFalse); }

    /**
     * The external output that is written when an internal value of false is present.
     */
    public void setValueToWriteIfFalse(double v) { setDouble(valueToWriteIfFalse, v, null); }

    /**
     * Value written when the point is false.
     */
    public static final Property valueToWriteIfFalse = newProperty(0, 0.0, null);

    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPupBooleanProxyExt.class);
    //endregion Type

    /**
     * @see javax.baja.sys.BComponent#isParentLegal(javax.baja.sys.BComponent)
     */
    public boolean isParentLegal(BComponent parent)
    {
        // Only boolean points may hold this extension, so the parent cast to BControlPoint in
        // setValue always succeeds.
        return parent instanceof BBooleanPoint;
    }

    /**
     * Extracts the boolean value from a numeric or text data response. Text responses are
     * interpreted using the parent point's facets. Any other response type fails the read.
     *
     * @param message a numeric data response or a text data response.
     */
    public void setValue(PupResponse message)
    {
        BBoolean value;
        if (message instanceof PupNumericDataResponse)
        {
            PupNumericDataResponse floatDataResponse = (PupNumericDataResponse) message;
            value = floatDataResponse.getBoolean();
            // The raw response text is kept as the attribute value, next to the decoded boolean.
            setAttributeValue(floatDataResponse.getString().getString());
        }
        else if (message instanceof PupTextDataResponse)
        {
            PupTextDataResponse textDataResponse = (PupTextDataResponse) message;
            // Text responses have no boolean of their own, so the parent point's facets decide
            // which text means true.
            value = textDataResponse.getBoolean(((BControlPoint)getParent()).getFacets());
            setAttributeValue(textDataResponse.getString().getString());
        }
        else
        {
            // Any other response type fails the read and leaves the previous read value untouched.
            readFail("message type incorrect");
            return;
        }
        // The override state is carried over from the current read value, so a new reading does
        // not clear an active override.
        readOk(new BStatusBoolean( value.getBoolean(),
                BStatus.makeOverridden(getReadValue().getStatus(),getOverriddenState())));
    }

    /**
     * Writes valueToWriteIfTrue or valueToWriteIfFalse to the attribute, depending on the
     * boolean value, and reports the result from the device's response.
     */
    boolean updateOutput(BStatusValue oldValue)
    {
        // The attribute must be put into override or manual before writing. If that fails, no
        // write message is sent.
        if(!prewriteAttribute())
        {
            writeFail("unable to set override or manual");
            return false;
        }

        // NaN is only a starting value. Each path that reaches the write sets it to one of the two
        // configured values.
        double valueToBeWritten = Double.NaN;
        if (oldValue instanceof BStatusBoolean)
        {
            BStatusBoolean value = (BStatusBoolean) oldValue;
            if (value.getValue())
            {
                // With the defaults, true writes 1.0 and false writes 0.0.
                valueToBeWritten = getValueToWriteIfTrue();
            }
            else
            {
                valueToBeWritten = getValueToWriteIfFalse();
            }

            PupWriteAttributeMessage message = new PupWriteAttributeMessage(pupDevice().getUnitNumber(),getChannel()
                    ,getAttribute(),getAttributeType(),valueToBeWritten);

            // The call blocks until the device answers or the network gives up.
            PupResponse response = ((PupResponse) pupNetwork().sendSync(message));

            // When the response fails this check, the method returns at once and does not call
            // writeFail here.
            if(!isValidWriteResponse(response))
            {
                return false;
            }
            if (response instanceof PupAckResponse)
            {
                getPupLog().trace("Write Succeeded on " + this);
                // The status passed in is reported as written, not a value read back from the
                // device.
                writeOk(oldValue);
                return true;
            }
            else if (response instanceof PupErrorResponse)
            {
                PupErrorResponse errorResponse = (PupErrorResponse) response;
                getPupLog().trace("Received error response writing " + this);
                // The device's own error text becomes the failure reason.
                writeFail(errorResponse.getError());
                return false;
            }
            else
            {
                getPupLog().trace("Received invalid message type writing " + this);
                writeFail("invalid message type");
                return false;
            }
        }
        else
        {
            // Only BStatusBoolean values can be written. Any other type fails before a message is
            // sent.
            writeFail("unsupported data type");
            return false;
        }
    }
}
