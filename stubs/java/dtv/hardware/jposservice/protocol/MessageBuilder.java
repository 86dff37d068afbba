// Stand-in for the framework's MessageBuilder (the framework is not available): builds messages and
// the responses to them. A response copies Subject and Command and sets RequestId to the request's Id.
package dtv.hardware.jposservice.protocol;

import jpos.JposException;

public final class MessageBuilder {
    public static final String SUCCESS = "Success";
    public static final String ERROR = "Error";

    private MessageBuilder() {
    }

    /** @param argNameValues field names and values, in pairs */
    public static Message createMessage(String argSubject, String argCommand, String... argNameValues) {
        Message message = new Message();
        message.set(Message.SUBJECT, argSubject);
        message.set(Message.COMMAND, argCommand);
        for (int i = 0; i + 1 < argNameValues.length; i += 2) {
            message.set(argNameValues[i], argNameValues[i + 1]);
        }
        return message;
    }

    public static Message createResponse(Message argRequest, String... argNameValues) {
        Message response = createMessage(argRequest.getSubject(), argRequest.getCommand(), argNameValues);
        response.set(Message.REQUEST_ID, argRequest.getString(Message.ID));
        return response;
    }

    public static Message createSuccessResponse(Message argRequest) {
        return createResponse(argRequest, Message.RESULT, SUCCESS);
    }

    public static Message createSuccessDataResponse(Message argRequest, Object argData) {
        return createResponse(argRequest, Message.RESULT, SUCCESS, Message.DATA,
                argData == null ? null : argData.toString());
    }

    public static Message createErrorResponse(Message argRequest, String argText) {
        return createResponse(argRequest, Message.RESULT, ERROR, Message.DATA, argText);
    }

    /** The text is the throwable's message (its class name without one); a JposException adds its codes. */
    public static Message createErrorResponse(Message argRequest, Throwable argError) {
        String text = argError.getMessage() != null ? argError.getMessage() : argError.getClass().getName();
        Message response = createErrorResponse(argRequest, text);
        if (argError instanceof JposException) {
            JposException ex = (JposException) argError;
            response.set("ErrorCode", Integer.toString(ex.getErrorCode()));
            response.set("ErrorCodeExtended", Integer.toString(ex.getErrorCodeExtended()));
        }
        return response;
    }
}
