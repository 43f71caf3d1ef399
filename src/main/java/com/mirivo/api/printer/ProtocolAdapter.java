package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * <h3>ProtocolAdapter</h3> <b> Communication protocol for Mobile Thermal Printers, Universal Readers and Fiscal
 * Printers.</b>
 * 
 */
public final class ProtocolAdapter
{
    /**
     * Printer channel.
     */
    public static final int CHANNEL_PRINTER = 0x01;
    /**
     * Universal reader channel.
     */
    public static final int CHANNEL_UNIVERSAL_READER = 0x10;

    /**
     * <p>
     * Interface for notifying received events from the printer.
     * </p>
     * <p>
     * Note: each method is invoked on a separate newly started thread.
     * </p>
     */
    public interface ChannelListener
    {
        /**
         * Received if a battery inside the printer has low charge level and can't perform any print job.
         * 
         * @param state
         *            true when a battery becomes low bellow level and false when the battery has enough charge
         *            level.
         */
        void onLowBattery(boolean state);

        /**
         * Received if a printer has overheated and can't perform any print job.
         * 
         * @param state
         *            true when a printer has overheated and false when the printer has cooled down.
         */
        void onOverHeated(boolean state);

        /**
         * Received when the paper roll cover was opened and no paper in the printer.
         * 
         * @param state
         *            true when ready to print, otherwise false.
         */
        void onPaperReady(boolean state);

        /**
         * Received if the printer detect the card from its magnetic stripe reader.
         */
        void onReadCard();

        /**
         * Received if the printer detect the encrypted card from its magnetic stripe reader.
         */
        void onReadEncryptedCard();

        /**
         * Received if the printer detected a barcode from integrated scanner.
         */
        void onReadBarcode();
    }

    public final class Channel
    {
        /**
         * Command code to open channel.
         */
        private static final int COMMAND_OPEN = 0x00;

        /**
         * Command code to close channel.
         */
        private static final int COMMAND_CLOSE = 0x01;

        /**
         * Command code to send data to printer.
         */
        private static final int COMMAND_SEND = 0x02;

        /**
         * Command code to receive data from printer.
         */
        private static final int COMMAND_REQUEST = 0x03;

        /**
         * Command code to request printer status.
         */
        private static final int COMMAND_GETSTATUS = 0x04;

        /**
         * Command code to configure printer's hardware parameters.
         */
        private static final int COMMAND_SETPORT = 0x05;

        /**
         * <p>
         * 1 Command failed.
         * </p>
         */
        private static final int STATUS_FAILED = 0x01;

        /**
         * <p>
         * 1 Transmit buffer is full, the data has to be sent again.
         * </p>
         */
        private static final int STATUS_FULL = 0x02;

        /**
         * <p>
         * 1 Invalid command.
         * </p>
         */
        private static final int STATUS_INVALID = 0x04;

        /**
         * <p>
         * 1 Low battery level.
         * </p>
         */
        private static final int STATUS_LOWBATTERY = 0x08;

        /**
         * <p>
         * 1 Over heated.
         * </p>
         */
        private static final int STATUS_OVERHEATED = 0x10;

        /**
         * <p>
         * 1 - No paper.<br>
         * 0 - The paper roll cover is closed.
         * </p>
         */
        private static final int STATUS_NOPAPER = 0x20;

        /**
         * <p>
         * Barcode code event code.<br>
         * If this bit is set then a barcode has been scanned. This information could be used to start printing a
         * receipt when scanning product id with the POS application.
         * </p>
         */
        private static final int EVENT_BARCODE = 0x01;

        /**
         * <p>
         * MSR event code.<br>
         * If this bit is set then the printer has detected a card into the internal MSR device. This information could
         * be used to start printing a receipt when swiping card with the POS application.
         * </p>
         */
        private static final int EVENT_MSR = 0x02;

        /**
         * <p>
         * Paper ready event code.<br>
         * If this bit is set then the printer is ready to print.
         * </p>
         */
        private static final int EVENT_PAPER_IN = 0x04;

        /**
         * <p>
         * Encrypted MSR event code.<br>
         * If this bit is set then the printer has detected a card into the internal encrypted MSR device. This
         * information could be used to start printing a receipt when swiping card with the POS application.
         * </p>
         */
        private static final int EVENT_ENCRYPTED_MSR = 0x10;

        /**
         * <p>
         * Paper out event code.<br>
         * If this bit is set then the printer is in the process when the paper roll cover is opened and no paper in
         * the printer. This information could be used when printing a receipt to cancel printing.
         * </p>
         */
        private static final int EVENT_PAPER_OUT = 0x20;

        /**
         * Data transfer interval in msec.
         */
        private static final int IO_INTERVAL = 50;

        /**
         * Data transfer timeout in msec.
         */
        private static final int IO_TIMEOUT = 3000;

        /**
         * Packet headers size in bytes.
         */
        private static final int HEADER_SIZE = 4;

        /**
         * Packet frame size in bytes.
         */
        private static final int PACKET_SIZE = 2048;

        /**
         * <p>
         * Max packet data size in bytes.
         * </p>
         */
        private static final int DATA_SIZE = PACKET_SIZE - HEADER_SIZE;

        /**
         * Channel parent object to write binary stream.
         */
        private ProtocolAdapter mAdapter;

        /**
         * Current channel identifier: 0x01 - Printer, 0x10 - Universal Reader.
         */
        private int mChannel;

        /**
         * Input/output buffer.
         */
        private byte[] mPacketBuffer;

        /**
         * The size of data in the input/outout buffer.
         */
        private int mPacketBufferOffset;

        /**
         * Cache the printer status.
         */
        private int mLastStatus;

        /**
         * Interface to receive printer events.
         */
        private ChannelListener mListener;

        /**
         * true if a PAPER OUT is fired.
         */
        private boolean mNoPaperFired;

        /**
         * true if a LOW BATTERY is fired.
         */
        private boolean mLowBatteryFired;

        /**
         * true if a OVER HEATED is fired.
         */
        private boolean mOverheatedFired;

        /**
         * Constructor.
         * 
         * @param adapter
         *            parent protocol adapter.
         * @param channel
         *            virtual channel number.
         */
        private Channel(ProtocolAdapter adapter, int channel)
        {
            mAdapter = adapter;
            mChannel = channel;
            mPacketBuffer = new byte[PACKET_SIZE];
            mPacketBufferOffset = 0;
            mLastStatus = 0;
            mListener = null;
            // The low-battery and overheated flags keep their default value of false.
            mNoPaperFired = false;
        }

        /**
         * <p>
         * Returns channel identifier
         * </p>
         * 
         * @return channel identifier: {@link ProtocolAdapter#CHANNEL_PRINTER},
         *         {@link ProtocolAdapter#CHANNEL_UNIVERSAL_READER}.
         */
        public int getChannel()
        {
            return mChannel;
        }

        /**
         * <p>
         * Sets channel listener.
         * </p>
         * 
         * @param listener
         *            printer channel listener.
         */
        public void setListener(ChannelListener listener)
        {
            mListener = listener;
        }

        /**
         * Raises LOW BATTERY event.
         * 
         * @param state
         *            received battery state.
         */
        private void raiseOnLowBattery(final boolean state)
        {
            // The listener is copied into a local, so a concurrent setListener cannot change it
            // between the null check and the call.
            final ChannelListener l = mListener;

            if (l != null)
            {
                // Each callback runs on a new thread, so a slow listener never stalls packet
                // reading, but the order of callbacks is not guaranteed.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onLowBattery(state);
                    }
                }).start();
            }
        }

        /**
         * Raises OVER HEATED event.
         * 
         * @param state
         *            receive overheated state.
         */
        private void raiseOnOverHeated(final boolean state)
        {
            final ChannelListener l = mListener;

            if (l != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onOverHeated(state);
                    }
                }).start();
            }
        }

        /**
         * Raises PAPER READY event.
         * 
         * @param state
         *            received paper state.
         */
        private void raiseOnPaperReady(final boolean state)
        {
            final ChannelListener l = mListener;

            if (l != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onPaperReady(state);
                    }
                }).start();
            }
        }

        /**
         * Raises READ BARCODE event;
         */
        private void raiseOnReadBarcode()
        {
            final ChannelListener l = mListener;

            if (l != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onReadBarcode();
                    }
                }).start();
            }
        }

        /**
         * Raises READ CARD event.
         */
        private void raiseOnReadCard()
        {
            final ChannelListener l = mListener;

            if (l != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onReadCard();
                    }
                }).start();
            }
        }

        /**
         * Raises READ ENCRYPTED CARD event.
         */
        private void raiseOnReadEncryptedCard()
        {
            final ChannelListener l = mListener;

            if (l != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        l.onReadEncryptedCard();
                    }
                }).start();
            }
        }

        /**
         * Writes packets data to binary stream.
         * 
         * @param command
         *            packet command type.
         * @param data
         *            packet data.
         * @param offs
         *            data array offset.
         * @param length
         *            data size.
         * @throws IOException
         */
        private void writePacket(int command, byte[] data, int offs, int length) throws IOException
        {
            // The header holds the channel, the command, then the length as a big-endian 16-bit
            // value; 2044 is written as 0x07 0xFC. A null data array always sends length 0,
            // whatever length says. Callers keep length at or below DATA_SIZE, or the copy
            // overruns the 2048-byte buffer.
            mPacketBufferOffset = 0;
            mPacketBuffer[mPacketBufferOffset++] = (byte) mChannel;
            mPacketBuffer[mPacketBufferOffset++] = (byte) command;
            mPacketBuffer[mPacketBufferOffset++] = (byte) (data == null ? 0 : (length >> 8));
            mPacketBuffer[mPacketBufferOffset++] = (byte) (data == null ? 0 : (length & 0xFF));

            if (data != null && length > 0)
            {
                System.arraycopy(data, offs, mPacketBuffer, mPacketBufferOffset, length);
                mPacketBufferOffset += length;
            }

            // The whole frame goes out in one write, followed by a flush.
            mAdapter.writeToStream(mPacketBuffer, 0, mPacketBufferOffset);
        }

        /**
         * Process incoming events from printer.
         */
        private void processEvent(int event)
        {
            // Every set bit raises its own callback, so one event word can fire several.
            if ((event & EVENT_BARCODE) > 0)
            {
                raiseOnReadBarcode();
            }

            if ((event & EVENT_MSR) > 0)
            {
                raiseOnReadCard();
            }

            if ((event & EVENT_PAPER_IN) > 0)
            {
                // Paper-in and paper-out share mNoPaperFired with the status checks in readPacket,
                // so each paper transition is reported only once, whichever path sees it first.
                if (mNoPaperFired)
                {
                    raiseOnPaperReady(true);
                    mNoPaperFired = false;
                }
            }

            if ((event & EVENT_ENCRYPTED_MSR) > 0)
            {
                raiseOnReadEncryptedCard();
            }

            // Paper-out is tested after paper-in, so an event word with both bits set always ends
            // with the paper reported as not ready.
            if ((event & EVENT_PAPER_OUT) > 0)
            {
                if (!mNoPaperFired)
                {
                    raiseOnPaperReady(false);
                    mNoPaperFired = true;
                }
            }
        }

        /**
         * Reads data from binary input stream into buffer.
         * 
         * @param b
         *            buffer.
         * @param off
         *            offset.
         * @param len
         *            maximum length.
         * @throws IOException
         *             occurs if the length of received data is smaller then maximum length or reading failed.
         */
        private void readChunk(byte[] b, int off, int len) throws IOException
        {
            // Each byte gets its own 3000 ms timeout, so a full payload may take well over 3 s in
            // total. Only a gap longer than 3 s between bytes raises the timeout.
            for (int i = 0; i < len; i++)
            {
                b[off + i] = (byte) mAdapter.readFromStream(IO_TIMEOUT);
            }
        }

        /**
         * Reads header data from binary input stream
         * 
         * @throws IOException .
         */
        private void readHeader() throws IOException
        {
            // The top bit of the first byte marks a reply. With it clear the header is an
            // unsolicited event, and its last two bytes carry the event bits in big-endian order.
            readChunk(mPacketBuffer, 0, HEADER_SIZE);
            mPacketBufferOffset = HEADER_SIZE;

            if (((0xFF & mPacketBuffer[0]) & 0x80) == 0)
            {
                int event = ((0xFF & mPacketBuffer[2]) << 8) | (0xFF & mPacketBuffer[3]);
                processEvent(event);
            }
        }

        /**
         * Reads packets data from binary input stream.
         * 
         * @throws IOException
         *             occurs if packet data is malformed or reading failed.
         */
        private void readPacket() throws IOException
        {
            int channel = 0, status = 0, length = 0;

            do
            {
                // Skips every header until one whose channel, with the reply bit 0x80 removed,
                // matches this channel; 0x81 maps to channel 0x01. Event headers have that bit
                // clear, so they never match, and readHeader has already dispatched them by then.
                readHeader();
                channel = (0xFF & mPacketBuffer[0]) ^ 0x80;
            }
            while (channel != mChannel);

            status = 0xFF & mPacketBuffer[1];
            // Big-endian payload length, at most DATA_SIZE (2044), the room left after the header.
            length = ((0xFF & mPacketBuffer[2]) << 8) | (0xFF & mPacketBuffer[3]);

            if (length > 0)
            {
                if (length > DATA_SIZE)
                {
                    throw new IOException("Packet size is too big");
                }

                readChunk(mPacketBuffer, HEADER_SIZE, length);
            }

            // The payload now sits between HEADER_SIZE and this offset; callers copy it from
            // there.
            mPacketBufferOffset = HEADER_SIZE + length;

            if (channel != mChannel)
            {
                throw new IOException("Wrong packet channel");
            }

            // Status bits are only interpreted on the printer channel; other channels just cache
            // the byte. A failed or invalid reply throws before mLastStatus is updated, so the
            // previous status stays cached.
            if (mChannel == CHANNEL_PRINTER)
            {
                if ((status & STATUS_FAILED) > 0)
                {
                    throw new IOException("Command failed");
                }

                if ((status & STATUS_INVALID) > 0)
                {
                    throw new IOException("Invalid command");
                }

                // Each fired flag turns a level into edge events: the callback fires once when the
                // bit sets and once when it clears.
                if ((status & STATUS_LOWBATTERY) > 0)
                {
                    if (!mLowBatteryFired)
                    {
                        raiseOnLowBattery(true);
                        mLowBatteryFired = true;
                    }
                }
                else if (mLowBatteryFired)
                {
                    raiseOnLowBattery(false);
                    mLowBatteryFired = false;
                }

                if ((status & STATUS_OVERHEATED) > 0)
                {
                    if (!mOverheatedFired)
                    {
                        raiseOnOverHeated(true);
                        mOverheatedFired = true;
                    }
                }
                else if (mOverheatedFired)
                {
                    raiseOnOverHeated(false);
                    mOverheatedFired = false;
                }

                if ((status & STATUS_NOPAPER) > 0)
                {
                    if (!mNoPaperFired)
                    {
                        raiseOnPaperReady(false);
                        mNoPaperFired = true;
                    }
                }
                else if (mNoPaperFired)
                {
                    raiseOnPaperReady(true);
                    mNoPaperFired = false;
                }
            }

            // writeToChannel checks this cached value for STATUS_FULL after each send.
            mLastStatus = status;
        }

        /**
         * Writes data to specific channel.
         * 
         * @param buf
         *            data.
         * @param offset
         *            data offset.
         * @param length
         *            data length.
         * @throws IOException
         *             occurs if writing is aborted or channel is full of data.
         */
        private void writeToChannel(byte[] buf, int offset, int length) throws IOException
        {
            // Holding the adapter's monitor keeps each send and its reply together, so channels
            // sharing one adapter never interleave packets. release() and isProtocolEnabled() take
            // the same lock.
            synchronized (mAdapter)
            {
                // Drops buffered bytes so the next header read belongs to the reply to this
                // request; pending event headers still in the buffer are discarded too.
                mAdapter.clearData();

                while (length > 0)
                {
                    // Chunks hold at most DATA_SIZE bytes; a 5000-byte write goes out as 2044,
                    // 2044 and 912 bytes.
                    int toSend = length > DATA_SIZE ? DATA_SIZE : length;
                    writePacket(COMMAND_SEND, buf, offset, toSend);
                    readPacket();

                    // When the printer reports a full buffer, the same chunk is resent after 50
                    // ms. Offset and length advance only once the chunk is accepted, and only an
                    // interrupt stops the resending.
                    if ((mLastStatus & STATUS_FULL) > 0)
                    {
                        try
                        {
                            Thread.sleep(IO_INTERVAL);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                    else
                    {
                        offset += toSend;
                        length -= toSend;
                    }
                }
            }
        }

        /**
         * Reads data from binary input stream into the buffer.
         * 
         * @param buf
         *            buffer.
         * @param offset
         *            offset.
         * @param length
         *            maximum length.
         * @return data size in bytes.
         * @throws IOException
         *             occurs if reading failed or buffer size is inssufficient.
         */
        private int readFromChannel(byte[] buf, int offset, int length) throws IOException
        {
            int received = 0;

            synchronized (mAdapter)
            {
                mAdapter.clearData();

                // A request carries no payload. The reply's payload is whatever the printer has
                // queued for this channel, possibly nothing.
                writePacket(COMMAND_REQUEST, null, 0, 0);
                readPacket();

                received = mPacketBufferOffset - HEADER_SIZE;

                // Throws instead of truncating when the payload does not fit in length bytes.
                if (length < received)
                {
                    throw new IOException("Insufficient buffer size");
                }

                for (int i = 0; i < received; i++)
                {
                    buf[offset + i] = mPacketBuffer[HEADER_SIZE + i];
                }
            }

            return received;
        }

        /**
         * Get current printer event, if it present in the stream.
         * 
         * @throws IOException
         *             occurs if it fails to receive data from printer.
         */
        public void pullEvent() throws IOException
        {
            // Reads only a header, and only when bytes are already buffered, so this never waits
            // for an event.
            synchronized (mAdapter)
            {
                if (mAdapter.isDataAvailable())
                {
                    readHeader();
                }
            }
        }

        /**
         * Send open request to the printer.
         * 
         * @throws IOException
         *             occurs id it fails to receive data from printer.
         */
        public void open() throws IOException
        {
            synchronized (mAdapter)
            {
                mAdapter.clearData();
                writePacket(COMMAND_OPEN, null, 0, 0);
                readPacket();
            }
        }

        /**
         * Send close request to the printer.
         * 
         * @throws IOException
         *             occurs id it fails to receive data from printer.
         */
        public void close() throws IOException
        {
            synchronized (mAdapter)
            {
                mAdapter.clearData();
                writePacket(COMMAND_CLOSE, null, 0, 0);
                readPacket();
            }
        }

        /**
         * Send configuration request to the printer.
         * 
         * @throws IOException
         *             occurs id it fails to receive data from printer.
         */
        public void setChannel(int speed, int flow) throws IOException
        {
            // Both values are cut to their low byte; 300 is sent as 0x2C.
            byte[] buf = { (byte) speed, (byte) flow };

            synchronized (mAdapter)
            {
                mAdapter.clearData();
                writePacket(COMMAND_SETPORT, buf, 0, buf.length);
                readPacket();
            }
        }

        /**
         * Send status request to the printer.
         * 
         * @return status bytes.
         * 
         * @throws IOException
         *             occurs id it fails to receive data from printer.
         */
        public byte[] getStatus() throws IOException
        {
            byte[] buf = null;

            synchronized (mAdapter)
            {
                mAdapter.clearData();
                writePacket(COMMAND_GETSTATUS, null, 0, 0);
                readPacket();

                // The array is sized to the returned payload, so an empty payload gives an empty
                // array.
                buf = new byte[mPacketBufferOffset - HEADER_SIZE];

                for (int i = 0; i < buf.length; i++)
                {
                    buf[i] = mPacketBuffer[HEADER_SIZE + i];
                }
            }

            return buf;
        }

        /**
         * Returns channel's binary input stream.
         * 
         * @return channel's input stream.
         */
        public InputStream getInputStream()
        {
            // Each call returns a new stream with its own buffer, so bytes buffered in one stream
            // are not visible to another stream on the same channel.
            return new InputStream()
            {
                private IOException mIOException;

                private byte[] mBuffer = new byte[DATA_SIZE];

                private int mOffset = 0;

                private int mLength = 0;

                @Override
                public int available() throws IOException
                {
                    // After a failure the same exception is rethrown on every later call, without
                    // touching the channel again.
                    if (mIOException != null)
                    {
                        throw mIOException;
                    }

                    // A new request goes to the printer only once the local buffer is drained. So
                    // available() may block on a channel exchange, and it returns 0 when the
                    // printer has nothing queued.
                    if (mLength == 0)
                    {
                        mOffset = 0;

                        try
                        {
                            mLength = readFromChannel(mBuffer, 0, mBuffer.length);
                        }
                        catch (IOException e)
                        {
                            mIOException = e;
                            throw e;
                        }
                    }

                    return mLength;
                }

                @Override
                public int read() throws IOException
                {
                    // Polls the printer every 50 ms until data arrives or the thread is
                    // interrupted; this read() never returns -1.
                    while (available() == 0)
                    {
                        try
                        {
                            Thread.sleep(IO_INTERVAL);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }

                    int b = 0xFF & mBuffer[mOffset];

                    mOffset++;
                    mLength--;

                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // Waits only for the first byte, then takes just the bytes already buffered.
                    int count = 0;

                    while (count < len && (count == 0 || mLength > 0))
                    {
                        b[off + count++] = (byte) read();
                    }

                    return count;
                }

                @Override
                public void close() throws IOException
                {
                    if (mIOException == null)
                    {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }

        /**
         * Returns channel's binary output stream.
         * 
         * @return channel's output stream.
         */
        public OutputStream getOutputStream()
        {
            return new OutputStream()
            {
                private IOException mIOException;

                @Override
                public void write(byte[] b, int off, int len) throws IOException
                {
                    // Failure is sticky: after one write fails, every later write rethrows it
                    // without sending.
                    if (mIOException != null)
                    {
                        throw mIOException;
                    }

                    try
                    {
                        writeToChannel(b, off, len);
                    }
                    catch (IOException e)
                    {
                        mIOException = e;
                        throw e;
                    }
                }

                @Override
                public void write(byte[] b) throws IOException
                {
                    write(b, 0, b.length);
                }

                @Override
                public void write(int b) throws IOException
                {
                    // Each single byte becomes a whole packet, so writing byte by byte costs one
                    // request/reply exchange per byte.
                    write(new byte[] { (byte) b });
                }

                @Override
                public void close() throws IOException
                {
                    if (mIOException == null)
                    {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }
    }

    /**
     * Base binary input stream.
     */
    private InputStream mBaseInputStream;

    /**
     * <p>
     * The exception received from the base input stream. When the base input stream fails to receive data for example
     * the remote device has been switched off the data receiving running in background thread throw {@link IOException}
     * and it is cached in the variable.
     * </p>
     */
    private IOException mBaseInputStreamException;

    /**
     * Base binary output stream.
     */
    private OutputStream mBaseOutputStream;

    /**
     * Temporary buffer to receive data from the base input stream.
     */
    private byte[] mBuffer;

    /**
     * The position of received data in the buffer.
     */
    private int mBufferPosition;

    /**
     * The amount of received data in the buffer.
     */
    private int mBufferDataSize;

    /**
     * Binary input stream to read raw responses from printer bypassing the protocol adapter.
     */
    private InputStream mRawInputStream;

    /**
     * Binary output stream to send raw commands to printer bypassing the protocol adapter.
     */
    private OutputStream mRawOutputStream;

    /**
     * Creates a new protocol adapter.
     * 
     * @param in
     *            input binary stream.
     * @param out
     *            output binary stream.
     */
    public ProtocolAdapter(InputStream in, OutputStream out)
    {
        if (in == null)
        {
            throw new NullPointerException("The in is null");
        }

        if (out == null)
        {
            throw new NullPointerException("The out is null");
        }

        mBaseInputStream = in;
        mBaseOutputStream = out;
        mBuffer = new byte[Channel.PACKET_SIZE];

        // A background reader copies every byte from the base stream into mBuffer, so protocol
        // reads never block on the base stream itself. It runs until the stream ends or fails, and
        // the failure is stored for later reads to rethrow.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    for (;;)
                    {
                        int b = mBaseInputStream.read();

                        if (b == -1)
                        {
                            throw new IOException("The end of the stream is reached");
                        }

                        synchronized (mBuffer)
                        {
                            // Rewinding an empty buffer keeps the write position from creeping
                            // toward the end of the array.
                            if (mBufferDataSize == 0)
                            {
                                mBufferPosition = 0;
                            }

                            // When the data reaches the end of the array, it is moved to the
                            // front. If it already fills all 2048 bytes, the oldest byte is
                            // dropped first: position 0 with size 2048 becomes position 1 with
                            // size 2047, that is moved to the front, and the new byte lands at
                            // index 2047. Unread data beyond 2048 bytes is lost from the front.
                            if (mBufferPosition + mBufferDataSize == mBuffer.length) // overflow
                            {
                                if (mBufferPosition == 0) // drop the oldest byte
                                {
                                    mBufferPosition++;
                                    mBufferDataSize--;
                                }

                                System.arraycopy(mBuffer, mBufferPosition, mBuffer, 0, mBufferDataSize);
                                mBufferPosition = 0;
                            }

                            mBuffer[mBufferPosition + mBufferDataSize] = (byte) b;
                            mBufferDataSize++;
                        }
                    }
                }
                catch (IOException e)
                {
                    mBaseInputStreamException = e;
                }
            }
        });

        t.start();
    }

    /**
     * Releases any resources allocated by the adapter.
     */
    public synchronized void release()
    {
        // The exception is stored first, so waiting and later reads fail with it. If closing the
        // base stream makes the reader thread's read fail, that thread replaces it with its own
        // exception. Close failures are ignored.
        mBaseInputStreamException = new IOException("The object is released");

        try
        {
            mBaseInputStream.close();
        }
        catch (IOException e)
        {}

        try
        {
            mBaseOutputStream.close();
        }
        catch (IOException e)
        {}
    }

    /**
     * Returns if the input stream contains any data to read.
     * 
     * @return true if the stream contains data and indicates that reading may return immediately, otherwise false.
     * @throws IOException
     *             occurs if reading failed.
     */
    private boolean isDataAvailable() throws IOException
    {
        // A stored reader failure is thrown even while buffered bytes remain.
        if (mBaseInputStreamException != null)
        {
            throw mBaseInputStreamException;
        }

        if (mBufferDataSize > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Clear all data in the input stream buffer.
     * 
     * @throws IOException
     *             occurs if reading failed.
     */
    private void clearData() throws IOException
    {
        // Throws any stored reader failure, so every exchange that starts here fails at once after
        // the reader has stopped.
        while (isDataAvailable())
        {
            synchronized (mBuffer)
            {
                mBufferPosition = 0;
                mBufferDataSize = 0;
            }
        }
    }

    /**
     * Reads data from input stream.
     * 
     * @return an int representing the byte read.
     * @throws IOException
     *             occurs if reading failed or if the data is not available until specific time out.
     */
    private int readFromStream(int timeout) throws IOException
    {
        // Polls every 10 ms until a byte is buffered or the timeout passes; a timeout of 0 means a
        // single check without waiting. Buffered bytes are still returned after the reader has
        // failed, and the stored failure is thrown only while the buffer is empty.
        long timeOff = System.currentTimeMillis() + timeout;

        while (true)
        {
            if (mBufferDataSize != 0 || timeOff <= System.currentTimeMillis())
            {
                break;
            }

            if (mBaseInputStreamException != null)
            {
                throw mBaseInputStreamException;
            }

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        synchronized (mBuffer)
        {
            if (mBufferDataSize == 0)
            {
                // An empty buffer here means the wait ended by timeout.
                throw new IOException("Receive Data Timeout");
            }

            int b = 0xFF & mBuffer[mBufferPosition];

            mBufferPosition++;
            mBufferDataSize--;

            return b;
        }
    }

    /**
     * Writes the byte array to the output stream.
     * 
     * @param b
     *            byte array to write.
     * @param off
     *            offset.
     * @param len
     *            maximum length.
     * @throws IOException
     *             occurs if writing failed.
     */
    private void writeToStream(byte[] b, int off, int len) throws IOException
    {
        mBaseOutputStream.write(b, off, len);
        mBaseOutputStream.flush();
    }

    /**
     * Writes the byte array to the output stream.
     * 
     * @param b
     *            byte array to write.
     * @throws IOException
     *             occurs if writing failed.
     */
    private void writeToStream(byte[] b) throws IOException
    {
        writeToStream(b, 0, b.length);
    }

    /**
     * Returns specific channel data packet's receiver and transmitter.
     * 
     * @param channel
     *            channel identifier.
     * @return {@link Channel}.
     */
    public Channel getChannel(int channel)
    {
        return new Channel(this, channel);
    }

    /**
     * Returns is the message protocol is enabled at the other side.
     * 
     * Note: when the printer is started the message protocol is disabled and allow only sending raw data. Send any
     * message to the printer to enable the adapter.
     * 
     * @return true if the protocol is enabled and false otherwise.
     */
    public synchronized boolean isProtocolEnabled() throws IOException
    {
        // Sends four zero bytes and takes any four-byte answer as proof that the protocol is
        // active. The first byte must arrive within 500 ms and each next one within 50 ms. The
        // answer's bytes are not checked.
        byte[] buf = new byte[4];

        clearData();
        writeToStream(buf);

        try
        {
            buf[0] = (byte) readFromStream(500);
            buf[1] = (byte) readFromStream(Channel.IO_INTERVAL);
            buf[2] = (byte) readFromStream(Channel.IO_INTERVAL);
            buf[3] = (byte) readFromStream(Channel.IO_INTERVAL);

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * <p>
     * Returns raw input stream to read raw responses from printer bypassing the protocol adapter.
     * </p>
     * 
     * <p>
     * Note: This stream is intended to use with pure text printers.
     * </p>
     * 
     */
    public InputStream getRawInputStream()
    {
        if (mRawInputStream == null)
        {
            mRawInputStream = new InputStream()
            {
                @Override
                public int read() throws IOException
                {
                    // Reads from the same buffer as the channels without taking the adapter's
                    // lock, so mixing raw reads with channel traffic splits the bytes between
                    // them.
                    while (!isDataAvailable())
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }

                    // Data is already buffered, so a zero timeout is enough.
                    return readFromStream(0);
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // Waits only for the first byte, then takes just the bytes already buffered.
                    int count = 0;

                    while (count < len && (count == 0 || isDataAvailable()))
                    {
                        b[off + count++] = (byte) read();
                    }

                    return count;
                }
            };
        }

        return mRawInputStream;
    }

    /**
     * <p>
     * Returns raw output stream to send commands to printer bypassing the protocol adapter.
     * </p>
     * 
     * <p>
     * Note: This stream is intended to use with pure text printers.
     * </p>
     * 
     */
    public OutputStream getRawOutputStream()
    {
        if (mRawOutputStream == null)
        {
            // Raw output is the base stream itself: writes are neither framed nor flushed here.
            mRawOutputStream = mBaseOutputStream;
        }

        return mRawOutputStream;
    }
}
