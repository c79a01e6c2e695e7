package app.oximeter;

import java.util.LinkedList;
import java.util.UUID;

import app.runtime.error.MissingAttributeException;
import app.exception.WrappedException;
import app.result.Result;
import app.result.ResultCallback;
import util.HexUtils;
import app.runtime.Characteristic;
import app.runtime.Descriptor;
import app.runtime.Runtime;
import app.runtime.RuntimeHandle;
import app.runtime.RuntimeRegistry;
import app.runtime.Service;
import app.runtime.StandardDescriptors;
import app.runtime.factory.BlePluginBase;

/**
 * Interface to the command channel of the device. Used to transmit commands to the device. The
 * device might or might not respond, and the commands might be confirmed or not. This interface
 * provides a way for the caller to handle responses and get the request confirmation.
 */
public class CommandChannel extends BlePluginBase
{
    private static final UUID transmitServiceId = UUID.fromString("7a3c0101-52e4-4d8a-9b1f-6c2d8e4f1a70");

    private static final UUID messageCharId = UUID.fromString("7a3c0102-52e4-4d8a-9b1f-6c2d8e4f1a70");

    public interface ResponseParser<ResponseType extends Response>
    {
        ResponseType parse(byte[] response);
    }

    public static class Response
    {
        public final byte[] payload;

        public Response(byte[] payload)
        {
            this.payload = payload;
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName();
        }
    }

    public static class CommandException extends Exception {}
    public static class NotConnectedException extends CommandException {}
    public static class TimeoutException extends CommandException {}
    public static class CancelledException extends CommandException {}

    public static class RemainingResponsesException extends CommandException
    {
        public final int remaining;

        public RemainingResponsesException(int remaining)
        {
            this.remaining = remaining;
        }

        @Override
        public String toString()
        {
            return super.toString() + ": " + this.remaining + " remaining response(s)";
        }
    }

    private short sequence;
    private Characteristic messageChar;

    /**
     * Queue of commands that have been transmitted and are waiting for a response before sending
     * another command.
     */
    private LinkedList<PendingCommand> pendingCommands = new LinkedList<>();

    private final RuntimeHandle.NotificationListener responseHandler = this::onMessage;

    private class PendingCommand<ResponseType extends Response>
    {
        public final byte[] request;
        public final int nbAttempts;
        public final int nbExpectedRsp;
        public final int firstRspTimeoutMs;
        public final int multiRspTimeoutMs;
        public final ResponseParser<ResponseType> parser;
        public final ResultCallback<ResponseType> callback;

        /**
         * Runtime used to run timers.
         */
        private final Runtime timer;

        /**
         * Number of command attempts remaining.
         */
        private int attemptsLeft;

        /**
         * Number of remaining responses expected.
         */
        private int responsesLeft;

        /**
         * Flag used to detect that the command has been cancelled or has timed out.
         */
        private boolean finished;

        /**
         * Callback used to resend the request.
         */
        private final Runnable sendAttempt = new Runnable()
        {
            @Override
            public void run()
            {
                attemptsLeft--;
                logger.debug("Sending command" +
                    " (" + attemptsLeft + " attempt(s) left)");
                getConnector().writeCharacteristic(messageChar, request, attemptCallback);
            }
        };

        /**
         * Callback invoked when the command has been transmitted (or failed to).
         */
        private final ResultCallback<Void> attemptCallback = new ResultCallback<Void>()
        {
            @Override
            public void onComplete(Result<Void> result)
            {
                if (finished)
                {
                    return;
                }

                if (result.isSuccess)
                {
                    if (nbExpectedRsp == 0)
                    {
                        // No response expected, complete with success
                        finish(Result.emptySuccess());
                    }
                    else if (attemptsLeft <= 0)
                    {
                        // Last attempt, start callback in case no response is received
                        timer.postDelayed(timeoutAction, firstRspTimeoutMs);
                    }
                    else
                    {
                        // Not the last attempt, start first response timeout
                        timer.postDelayed(sendAttempt, firstRspTimeoutMs);
                    }
                }
                else
                {
                    if (attemptsLeft <= 0)
                    {
                        // Last attempt, complete with failure
                        timeoutAction.run();
                    }
                    else
                    {
                        // Not the last attempt, try again after first response timeout
                        timer.postDelayed(sendAttempt, firstRspTimeoutMs);
                    }
                }
            }
        };

        /**
         * Timeout handler:
         * - Cancels pending attempts (if called, this is the last attempt).
         * - Cancels further responses.
         * - Dispatches a timeout result to the callback.
         */
        private final Runnable timeoutAction = new Runnable()
        {
            @Override
            public void run()
            {
                finish(Result.failure(new TimeoutException()));
            }
        };

        /**
         * Partial response timeout handler:
         * - Cancels pending attempts (the command has been transmitted or attempted to).
         * - Cancels further responses.
         * - Dispatches a result to the callback indicating the remaining number of responses.
         */
        private final Runnable partialAction = new Runnable()
        {
            @Override
            public void run()
            {
                finish(Result.failure(new RemainingResponsesException(responsesLeft)));
            }
        };

        /**
         * Create a new command.
         *
         * @param request        Byte array request to transmit to the BLE peripheral.
         * @param nbAttempts     Number of times to attempt sending the request if the request is
         *                       not confirmed by the peripheral. Must be 1 or more.
         * @param nbExpectedRsp  Number of message received. This value is used to decide the
         *                       success of the request. If 0, the request is considered successful
         *                       when it is confirmed by the peripheral. Otherwise, the request
         *                       is considered successful when all responses have been received.
         *                       If any response is missing, the command is considered failed.
         * @param firstRspTimeoutMs Timeout expressed in milliseconds referenced from the time that
         *                          the request was transmitted.
         * @param multiRspTimeoutMs Timeout expressed in milliseconds, used for the second response
         *                          onward.
         * @param parser         Interface used to parse a notification response.
         * @param callback       Result callback dispatched once the command is completed.
         */
        public PendingCommand(byte[] request,
                              int nbAttempts,
                              int nbExpectedRsp,
                              int firstRspTimeoutMs,
                              int multiRspTimeoutMs,
                              ResponseParser<ResponseType> parser,
                              ResultCallback<ResponseType> callback)
        {
            if (nbAttempts < 1)
            {
                throw new IllegalArgumentException("nbAttempts must be >= 1");
            }

            if (nbExpectedRsp < 0)
            {
                throw new IllegalArgumentException("nbExpectedRsp must be >= 0");
            }

            if (firstRspTimeoutMs < 0)
            {
                throw new IllegalArgumentException("firstRspTimeoutMs must be >= 0");
            }

            if (multiRspTimeoutMs < 0)
            {
                throw new IllegalArgumentException("multiRspTimeoutMs must be >= 0");
            }

            this.request = request;
            this.nbAttempts = nbAttempts;
            this.nbExpectedRsp = nbExpectedRsp;
            this.firstRspTimeoutMs = firstRspTimeoutMs;
            this.multiRspTimeoutMs = multiRspTimeoutMs;
            this.parser = parser;
            this.callback = callback;
            this.timer = RuntimeRegistry.getInstance().getRuntime();
            this.attemptsLeft = nbAttempts;
            this.responsesLeft = nbExpectedRsp;
        }

        /**
         * Used to send a callback notification.
         */
        private void notifyResult(Result<ResponseType> result)
        {
            logger.debug(() -> describeResult(result));

            if (callback != null)
            {
                callback.onComplete(result);
            }
        }

        /**
         * Clean up the current command after it has finished and invoke the callback with the given
         * result. The next command in the queue, which is immediately after the current command, is
         * transmitted immediately.
         */
        private void finish(Result<ResponseType> result)
        {
            if (finished)
            {
                // Already done
                return;
            }

            finished = true;

            if (pendingCommands.peek() != this) // Should never happen
            {
                throw new IllegalStateException("Not current command");
            }

            pendingCommands.poll();
            timer.cancelAll();

            PendingCommand next = pendingCommands.peek();

            if (result != null)
            {
                notifyResult(result);
            }

            // If the next command hasn't changed since the callback was invoked, send it
            if (next != null && pendingCommands.peek() == next)
            {
                // Check connection once again
                if (isConnected())
                {
                    next.sendAttempt.run();
                }
            }
        }

        /**
         * Cancel the command before it has completed.
         */
        public void cancel()
        {
            if (finished)
            {
                return;
            }

            logger.debug("Cancel command");
            finish(Result.failure(new CancelledException()));
        }

        /**
         * Provide a response. If this is the last expected response, the command is completed with
         * the response.
         *
         * @param response Response from the peripheral.
         */
        public void handleResponse(byte[] response)
        {
            final byte[] rsp = response;

            if (!finished &&
                this.request[0] == rsp[0] &&
                this.request[1] == rsp[1])
            {
                logger.debug(() -> describeResponse(rsp));
                responsesLeft--;
                timer.cancelAll();

                if (responsesLeft == 0)
                {
                    logger.debug("All responses received");
                    finish(Result.success(parser.parse(rsp)));
                }
                else
                {
                    logger.debug(responsesLeft + " response(s) left");

                    // Notify result with partial response and restart timer
                    timer.postDelayed(partialAction, multiRspTimeoutMs);
                    notifyResult(Result.success(parser.parse(rsp)));
                }
            }
        }

        /**
         * Start the process.
         */
        private void start()
        {
            if (!isConnected())
            {
                if (callback != null)
                {
                    callback.onComplete(Result.failure(new NotConnectedException()));
                }

                return;
            }

            // Update sequence number in request byte array
            request[0] = (byte)((request[0] & 0x3F) | (sequence << 6));
            request[1] = (byte)(sequence >> 2);

            sequence++;

            // Add it to the queue
            pendingCommands.add(PendingCommand.this);

            // If this is the only command in the queue, send it
            if (pendingCommands.size() == 1)
            {
                sendAttempt.run();
            }
        }

        private static String describeResult(Result<?> result)
        {
            return "Command callback, result=" + result;
        }

        private static String describeResponse(byte[] response)
        {
            return "Response [" + HexUtils.toHex(response) + "]";
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName();
        }
    }

    public CommandChannel(String name)
    {
        super(name);
    }

    private void onMessage(Characteristic characteristic, byte[] message)
    {
        if (!this.isConnected())
        {
            return;
        }

        // Give the response to the current pending command, if there is one
        PendingCommand<?> command = this.pendingCommands.peek();
        if (command != null)
        {
            command.handleResponse(message);
        }
    }

    private void onWriteResult(Result<Void> result)
    {
        if (!result.isSuccess)
        {
            // Failed, request connection update
            closeDevice(Result.failure(new WrappedException(result.getError())));
        }
    }

    @Override
    protected void onClosed()
    {
        // Cancel all pending commands
        while (true)
        {
            PendingCommand command = this.pendingCommands.peek();
            if (command != null)
            {
                command.cancel(); // Also removes the command from the pending queue
            }
            else
            {
                break;
            }
        }

        this.getConnector().registerListener(this.responseHandler);
    }

    @Override
    protected void onConnected()
    {
        // Get transmit service
        Service service = this.getConnector().getService(transmitServiceId);

        if (service == null)
        {
            closeDevice(Result.failure(
                new MissingAttributeException(transmitServiceId, "Transmit")));
            return;
        }

        this.messageChar = service.getCharacteristic(messageCharId);

        if (this.messageChar == null)
        {
            closeDevice(Result.failure(
                new MissingAttributeException(messageCharId, "Message")));
            return;
        }

        // Enable notifications
        this.getConnector().enableNotification(this.messageChar, this.responseHandler);

        final Descriptor clientCharacteristicConfiguration =
            this.messageChar.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);

        if (clientCharacteristicConfiguration == null)
        {
            // Failed, request connection update
            closeDevice(Result.failure(
                new MissingAttributeException(messageCharId, "Message CCFG descriptor")));
            return;
        }

        this.getConnector().writeDescriptor(
            clientCharacteristicConfiguration, new byte[]{ 0x01, 0x00 }, this::onWriteResult);
    }

    public <ResponseType extends Response> void enqueue(byte[] request,
                                                        int nbAttempts,
                                                        int nbExpectedRsp,
                                                        int firstRspTimeoutMs,
                                                        int multiRspTimeoutMs,
                                                        ResponseParser<ResponseType> parser,
                                                        ResultCallback<ResponseType> callback)
    {
        PendingCommand<ResponseType> command =
            new PendingCommand<>(request, nbAttempts, nbExpectedRsp, firstRspTimeoutMs,
                multiRspTimeoutMs, parser, callback);
        command.start();
    }

    public void enqueueRaw(byte[] request,
                           int nbAttempts,
                           int firstRspTimeoutMs,
                           ResultCallback<Response> callback)
    {
        enqueue(request, nbAttempts, 0, firstRspTimeoutMs, 0, null, callback);
    }

    public <ResponseType extends Response> void enqueueWithParser(
        byte[] request,
        int nbAttempts,
        int rspTimeoutMs,
        ResponseParser<ResponseType> parser,
        ResultCallback<ResponseType> callback)
    {
        enqueue(request, nbAttempts, 1, rspTimeoutMs, 0, parser, callback);
    }
}
