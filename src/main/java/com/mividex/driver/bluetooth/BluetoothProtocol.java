/*
 * Runs a framed, CRC-checked command and answer exchange with a key over a pair of byte streams.
 * Bytes handed to SerialProcessProtocolData go through a resumable parser that rebuilds FF AA
 * frames, checks the length complement and CRC, and queues each good frame's opcode and data in a
 * 16-slot ring guarded by semaphores. sendApdu converts the command to unsigned shorts and runs
 * doSendApdu, a polling loop that writes frames built by GeneratePacket and reacts to queued ACK,
 * NAK, BUSY, STATUS and answer events. That loop learns of replies only through the queue, so
 * SerialProcessProtocolData must keep being called while sendApdu waits. The key's last command
 * opcode is learned once, then alternated between OP_SEND_APDU and OP_SEND_APDU2; an error or a
 * connect or disconnect callback makes the next call learn it again.
 */
package com.mividex.driver.bluetooth;

import com.mividex.driver.util.LogUtil;
import com.mividex.driver.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothProtocol {
    private static final String TAG = BluetoothProtocol.class.getSimpleName();

    private final int MAX_BUFFER_SIZE = 8192;

    // 硬件通信工具
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Raw bytes from one read; at most 8192 are taken per SerialProcessProtocolData call.
     */
    private byte[] recvBuffer = new byte[MAX_BUFFER_SIZE];
    private byte[] sendBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Unsigned copy of recvBuffer (0..255 per element) that the parser works on.
     */
    private short[] ms2RecvBuf = new short[MAX_BUFFER_SIZE];

    /**
     * 构造方法
     */
    public BluetoothProtocol(InputStream inputStream,
                             OutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    /**
     * 连接回调
     */
    public void OnConnect() {
        // Only raises a flag; the next sendApdu sees it, forgets the learned opcode and so starts
        // with STAGE_TESTCOMM status polling.
        mbCleanGotKeyLastAPDUOP = true;
    }

    /**
     * 断开连接回调
     */
    public void OnDisconnect() {
        // A non-zero value ends the doSendApdu loop at its next pass, which then returns
        // 0xE0601701; sendApdu sets it back to 0 before each exchange.
        mnDisconnectEvent = 1;
        mbCleanGotKeyLastAPDUOP = true;
    }

    /**
     * 发送数据
     *
     * @return 0 成功
     */
    private int write(short[] buffer, int nLen) {
        // Keeps only the low 8 bits of each short and writes nLen bytes in one call; an
        // IOException is printed and turned into -1, so callers test for a non-zero result.
        for (int i = 0; i < nLen; i++) {
            sendBuffer[i] = (byte) buffer[i];
        }
        int nRet = 0;
        try {
            mOutputStream.write(sendBuffer, 0, nLen);
        } catch (IOException e) {
            e.printStackTrace();
            nRet = -1;
        }
        return nRet;
    }

    /**
     * 接收数据并解析
     */
    public void SerialProcessProtocolData() throws IOException {
        // Blocks until the stream yields bytes; at end of stream read returns -1, so the copy and
        // parser loops do not run.
        int nLen = mInputStream.read(recvBuffer);
        if (nLen > recvBuffer.length) {
            LogUtil.e(TAG, "recvbuf: " + recvBuffer.length + " recvlen: " + nLen);
            return;
        }
        LogData("recv: ", recvBuffer, nLen);
        for (int i = 0; i < nLen; i++) {
            // Masking gives 0..255, so the parser's comparisons with 0xFF and 0xAA match; a signed
            // byte 0xFF would read as -1.
            ms2RecvBuf[i] = (short) (recvBuffer[i] & 0xFF);
        }
        // The parser keeps its stage between calls, so a frame split across several reads is still
        // rebuilt.
        doSerialProcessProtocolData(ms2RecvBuf, nLen);
    }

    // 信号量
    private final Semaphore s_sempEvent = new Semaphore(0);
    /**
     * Binary lock around the ring counters and slots shared by the queue's writer and reader.
     */
    private final Semaphore s_sempEventLock = new Semaphore(1);

    /**
     * 尝试获取信号量，有超时时间的设置
     *
     * @param nTimeoutMs 超时时间 ms
     * @return 若无超时且成功获取信号量，则返回true
     */
    private boolean TryAcquireSemaphore(Semaphore s, int nTimeoutMs) {
        try {
            // Returns false on timeout; an interrupt is printed and also reported as false, so a
            // caller cannot tell the two apart.
            return s.tryAcquire(nTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 无条件获取信号量
     */
    private void AcquireSemaphore(Semaphore s) {
            try {
                s.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * 尝试获取信号量，无超时时间设置
     *
     * @return 若成功获取信号量，则返回true
     */
    private boolean TryAcquireSemaphore(Semaphore s) {
        // Non-blocking; ClearEventBuffer loops on it to drain every pending signal.
        return s.tryAcquire();
    }

    /**
     * 释放信号量
     */
    private void ReleaseSemaphore(Semaphore s) {
        s.release();
    }

    /**
     * 取绝对值
     */
    private int abs(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * 取较大值
     */
    private int max(int a, int b) {
        return a >= b ? a : b;
    }

    /**
     * 取较小值
     */
    private int min(int a, int b) {
        return a <= b ? a : b;
    }

    /**
     * Generator for CRC16l: bits 15, 2 and 0, with the x^16 term implied.
     */
    private final int CRC_Select = 0x08005;

    /**
     * CRC16算法，多项式16，0x8005
     *
     * @param s4PktOffset 偏移量
     * @param s4PktLen    字节个数
     */
    private int CRC16l(short[] ps1Data, int s4PktOffset, int s4PktLen) {
        // Processes each element's low 8 bits MSB first with a zero start value and no final XOR,
        // giving data times x^16 modulo the generator; appending the two result bytes high first
        // therefore makes the CRC of the longer run come out 0, which is the test the parser
        // applies.
        int i = 0;
        int s4CRCTmp = 0;
        while (s4PktLen-- > 0) {
            for (i = 0x80; i != 0; i >>= 1) {
                // Shifts the register and reduces by the generator when the top bit leaves; bits
                // above 16 stay in the int but never reach the low 16 and are cut by the final
                // mask.
                if ((s4CRCTmp & 0x8000) != 0) {
                    s4CRCTmp <<= 1;
                    s4CRCTmp ^= CRC_Select;
                } else {
                    s4CRCTmp <<= 1;
                }
                // The data bit is folded in after the shift by XORing the generator, which equals
                // feeding that bit in at x^16.
                if ((ps1Data[s4PktOffset] & i) != 0) {
                    s4CRCTmp ^= CRC_Select;
                }
            }
            s4PktOffset++;
        }
        return s4CRCTmp & 0xffff;
    }

    /**
     * Ring of 16 event slots, each up to 8192 shorts.
     */
    private final int MAX_EVENT_BUFFCOUNT = 16;
    private final int MAX_EVENT_DATALEN = 8192;

    /**
     * Free-running counters: the slot is the counter modulo 16 and write minus read is the number
     * of unread events.
     */
    private int s_s4EventBuffRdInx = 0;
    private int s_s4EventBuffWrInx = 0;
    private long[] s_lEventTimeBuffer = new long[MAX_EVENT_BUFFCOUNT];
    private int[] s_s4EventLenBuffer = new int[MAX_EVENT_BUFFCOUNT];
    /**
     * Slot k covers elements k*8192 up to k*8192+8191 and holds the opcode followed by the frame
     * data.
     */
    private short[] s_s1EventDataBuffer = new short[MAX_EVENT_BUFFCOUNT * MAX_EVENT_DATALEN];

    /**
     * 清空事件buffer
     */
    private void ClearEventBuffer() {
        AcquireSemaphore(s_sempEventLock);
        // Discards unread events by catching the read counter up to the write counter, then drains
        // the signal count so a stale permit does not cut the next wait short.
        s_s4EventBuffRdInx = s_s4EventBuffWrInx;
        while (TryAcquireSemaphore(s_sempEvent)) {
        }
        ReleaseSemaphore(s_sempEventLock);
    }

    /**
     * 查询事件buffer里数据的大小
     */
    private int QueryEventBufferSize() {
        int nRet = 0;
        AcquireSemaphore(s_sempEventLock);
        nRet = s_s4EventBuffWrInx - s_s4EventBuffRdInx;
        ReleaseSemaphore(s_sempEventLock);
        return nRet;
    }

    /**
     * 写入事件buffer数据
     *
     * @param ps2DataIn 输入数据
     * @param nPos      偏移量
     * @param nLen      写入长度
     */
    private int WriteEventData(short[] ps2DataIn, int nPos, int nLen) {
        // Slot for the new event, taken from the write counter.
        int offset = (s_s4EventBuffWrInx & ~0) % MAX_EVENT_BUFFCOUNT;

        AcquireSemaphore(s_sempEventLock);
        long lTime = TimeUtil.GetTickCount();
        s_lEventTimeBuffer[offset] = lTime;
        s_s4EventLenBuffer[offset] = nLen;
        System.arraycopy(ps2DataIn, nPos, s_s1EventDataBuffer, MAX_EVENT_DATALEN * offset, nLen);
        s_s4EventBuffWrInx++;

        // Keeps at most 15 unread events: starting from read 0, the 16th write brings write to 16
        // and pushes read to 1, dropping the oldest.
        if (s_s4EventBuffWrInx - s_s4EventBuffRdInx >= MAX_EVENT_BUFFCOUNT) {
            s_s4EventBuffRdInx++;
        }
        ReleaseSemaphore(s_sempEventLock);

        // One permit per stored frame wakes a doSendApdu wait; waiters re-check
        // QueryEventBufferSize, so surplus permits only shorten a wait.
        ReleaseSemaphore(s_sempEvent);
        return nLen;
    }

    /**
     * 获取事件buffer数据
     *
     * @param ps2OpCode   输出：返回OP代码
     * @param plTime      输出：返回时间tick
     * @param pnLen       输出：返回数据长度
     * @param ps2DataOut  输出：返回数据
     */
    private int GetEventData(short[] ps2OpCode, long[] plTime, int[] pnLen, short[] ps2DataOut) {
        int nLen = 0;
        // Defaults handed back when no data is read: length 0 and opcode 0xFF, which no case in
        // doSendApdu handles.
        pnLen[0] = 0;
        ps2OpCode[0] = (short) 0xFF;

        AcquireSemaphore(s_sempEventLock);
        int offset = (s_s4EventBuffRdInx & ~0) % MAX_EVENT_BUFFCOUNT;
        // Empty queue: returns 0 and leaves plTime as it was.
        if (s_s4EventBuffWrInx <= s_s4EventBuffRdInx) {
            ReleaseSemaphore(s_sempEventLock);
            return 0;
        }

        // The time is written before the size check, so a dropped event still hands back its
        // arrival tick.
        plTime[0] = s_lEventTimeBuffer[offset];
        nLen = s_s4EventLenBuffer[offset];
        // The check is on the data part only (nLen - 1, opcode excluded); a dropped event is
        // consumed and reported as length 0 with opcode 0xFF.
        if (nLen - 1 > ps2DataOut.length) {
            // 数据超出输出buffer，丢弃该事件
            s_s4EventBuffRdInx++;
            ReleaseSemaphore(s_sempEventLock);
            return 0;
        }
        // pnLen excludes the opcode while the return value includes it; a stored OP plus 3 data
        // shorts gives pnLen 3 and returns 4.
        pnLen[0] = nLen - 1;
        if (nLen > 0) {
            ps2OpCode[0] = s_s1EventDataBuffer[MAX_EVENT_DATALEN * offset];
        }

        if (nLen > 1) {
            System.arraycopy(s_s1EventDataBuffer, MAX_EVENT_DATALEN * offset + 1, ps2DataOut, 0, nLen - 1);
        }
        s_s4EventBuffRdInx++;
        ReleaseSemaphore(s_sempEventLock);

        return nLen;
    }

    /**
     * Parser stages; each case below notes which byte it takes.
     */
    final int PKT_STAGE_NONE = 0;               // 无数据阶段
    final int PKT_STAGE_FF = 1;                 // 收到FF
    final int PKT_STAGE_55 = 2;                 // 收到AA
    final int PKT_STAGE_LH = 3;                 // 高字节
    final int PKT_STAGE_LL = 4;                 // 低字节
    final int PKT_STAGE_LH_INVERSE = 5;         // 高字节的反码
    final int PKT_STAGE_LL_INVERSE = 6;         // 低字节的反码
    final int PKT_STAGE_DATA = 7;               // 数据接收完成
    final int PKT_STAGE_CRCH = 8;               // 收到CRC高字节
    final int PKT_STAGE_CRCL = 9;               // 收到CRC低字节

    /**
     * Current parser stage, kept across calls.
     */
    int s_nReceivePktStage = PKT_STAGE_NONE;

    /**
     * Elements of s_s2SerialBuffer filled so far, counting the 4 length bytes.
     */
    long s_s4CurBufferLen = 0;
    /**
     * Length of OP plus data of the frame being read, i.e. the header length minus the 2 CRC
     * bytes.
     */
    long s_s4FrameDataLen = 0;

    final int FRAME_MINSIZE = 9;                                // 一帧数据的最小size
    final int DECODESERIAL_BUFFSIZE = 8192;
    /**
     * Holds one frame without FF AA: 4 length bytes, OP and data, then CRC high and low.
     */
    short[] s_s2SerialBuffer = new short[DECODESERIAL_BUFFSIZE];


    /**
     * 是否接收一帧数据
     *
     * @return true 数据已接收完，正在接收CRC
     */
    private boolean iAPSerialIsRecvingFrame() {
        // True from the moment OP and data are complete until the second CRC byte is taken.
        return s_nReceivePktStage >= PKT_STAGE_DATA;
    }

    /**
     * 解析数据
     * @param ps2DataIn 接收数据
     * @param nLen      接收长度
     */
    private void doSerialProcessProtocolData(short[] ps2DataIn, int nLen) {
        // Each case consumes bytes from i and may stop mid-frame; the next call resumes at the
        // same stage.
        int i = 0, j = 0;

        while (i < nLen) {
            switch (s_nReceivePktStage) {
                case PKT_STAGE_NONE:
                    // Skips everything up to and including the first 0xFF; if there is none, j
                    // reaches nLen and the call ends.
                    for (j = i; j < nLen; j++) {
                        if (ps2DataIn[j] == 0xFF) {
                            j++;
                            s_nReceivePktStage = PKT_STAGE_FF;
                            break;
                        }
                    }
                    i = j;
                    break;
                case PKT_STAGE_FF:
                    // A further 0xFF keeps waiting for 0xAA, so a run such as FF FF AA still
                    // syncs; any other byte is dropped and scanning restarts after it.
                    if (ps2DataIn[i] == 0xAA) {
                        s_nReceivePktStage = PKT_STAGE_55;
                    } else if (ps2DataIn[i] == 0xFF) {
                        s_nReceivePktStage = PKT_STAGE_FF;
                    } else {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                    }
                    i++;
                    break;
                case PKT_STAGE_55:
                    // Takes the frame-length high byte.
                    s_s2SerialBuffer[0] = ps2DataIn[i++];
                    s_nReceivePktStage = PKT_STAGE_LH;
                    break;
                case PKT_STAGE_LH:
                    // Takes the frame-length low byte.
                    s_s2SerialBuffer[1] = ps2DataIn[i++];
                    s_nReceivePktStage = PKT_STAGE_LL;
                    break;
                case PKT_STAGE_LL:
                    // Takes the complement of the high byte.
                    s_s2SerialBuffer[2] = ps2DataIn[i++];
                    s_nReceivePktStage = PKT_STAGE_LH_INVERSE;
                    break;
                case PKT_STAGE_LH_INVERSE:
                    // Takes the complement of the low byte; a mismatch in either pair drops the
                    // header, and those bytes are not rescanned.
                    s_s2SerialBuffer[3] = ps2DataIn[i++];
                    if (s_s2SerialBuffer[0] != ((~s_s2SerialBuffer[2]) & 0xFF) ||
                            s_s2SerialBuffer[1] != ((~s_s2SerialBuffer[3]) & 0xFF)) {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }// 高低字节的校验，确保包长度的准确
                    // Example: header 00 05 FF FA gives 5, then 3 once the CRC bytes are removed,
                    // i.e. OP plus 2 data bytes.
                    s_s4FrameDataLen = s_s2SerialBuffer[0] * 256 + s_s2SerialBuffer[1];
                    // Fewer than 3 cannot hold an OP and the two CRC bytes.
                    if (s_s4FrameDataLen < 3) {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }
                    s_s4FrameDataLen -= 2;  // 去掉CRC的两个字节，剩下 OPCODE + DATA 的长度

                    // Caps OP plus data at 8183 so 4 length bytes, the data and 2 CRC bytes fit in
                    // the 8192-element buffer.
                    if (s_s4FrameDataLen > (DECODESERIAL_BUFFSIZE - 9)) {
                        s_nReceivePktStage = PKT_STAGE_NONE;
                        break;
                    }
                    // Data goes after the 4 length bytes.
                    s_s4CurBufferLen = 4;
                    s_nReceivePktStage = PKT_STAGE_LL_INVERSE;
                    break;
                case PKT_STAGE_LL_INVERSE: //保持DATA的接收状态 直到所需长度的包接收完整
                    // Copies as much as this read holds, up to what the frame still needs; with 3
                    // needed and 2 left in the read, 2 are copied and the rest comes next call.
                    j = min(nLen - i, (int) (s_s4FrameDataLen + 4 - s_s4CurBufferLen));
                    System.arraycopy(ps2DataIn, i, s_s2SerialBuffer, (int) s_s4CurBufferLen, j);
                    i += j;
                    s_s4CurBufferLen += j;

                    if (s_s4CurBufferLen == (s_s4FrameDataLen + 4)) {
                        // 接收完len的指定长度
                        s_nReceivePktStage = PKT_STAGE_DATA;
                    }
                    break;
                case PKT_STAGE_DATA:  // 处理 第一个CRC
                    // CRC high byte goes right after the data.
                    s_s2SerialBuffer[(int) (s_s4FrameDataLen + 4)] = ps2DataIn[i++];
                    s_nReceivePktStage = PKT_STAGE_CRCH;
                    break;
                case PKT_STAGE_CRCH:      // 解析结束  判断第二个CRC，如果一致  则正确
                    s_s2SerialBuffer[(int) (s_s4FrameDataLen + 4 + 1)] = ps2DataIn[i++];
                    // The CRC runs over length bytes, complements, OP, data and both CRC bytes
                    // (len + 6 elements), and zero means intact; only OP plus data, from index 4,
                    // is queued, and a bad CRC drops the frame without notice.
                    if (CRC16l(s_s2SerialBuffer, 0, (int) (s_s4FrameDataLen + 6)) == 0) {
                        // 接收到一个完整的包
                        WriteEventData(s_s2SerialBuffer, 4, (int) s_s4FrameDataLen);
                    }
                    s_nReceivePktStage = PKT_STAGE_NONE;
                    break;
                default:
                    // Unknown stage: drops one byte and restarts the scan.
                    i++;
                    s_nReceivePktStage = PKT_STAGE_NONE;
                    break;
            }
        }
    }

    /**
     * 组包规则：FF AA LH LL LHN LLN OP DATA CRCH CRCL
     *
     * @param s2OpCode   OP 代码
     * @param ps2Data    输入数据
     * @param nLen       输入数据长度
     * @param ps2PktOut  输出组包结果
     * @param nDstPos    起始偏移量
     * @param nOutBufSize buffer大小
     * @return 组包数据长度
     */
    int GeneratePacket(short s2OpCode, short[] ps2Data, int nLen,
                       short[] ps2PktOut, int nDstPos, int nOutBufSize) {
        // Example: an OP with 2 data bytes gives frame length 5 and FF AA 00 05 FF FA OP D0 D1
        // CRCH CRCL, 11 elements, i.e. nLen + 9.
        int i = 0;
        int nFrameLen = nLen + 3;
        int s2CRC = 0;
        // A 0 result means nothing was built; callers must not write it as a frame.
        if (nOutBufSize < (9 + nLen)) {
            return 0;
        }

        ps2PktOut[nDstPos + i++] = 0xFF;
        ps2PktOut[nDstPos + i++] = 0xAA;
        ps2PktOut[nDstPos + i++] = (short) (nFrameLen >> 8);
        ps2PktOut[nDstPos + i++] = (short) (nFrameLen & 0xFF);
        ps2PktOut[nDstPos + i++] = (short) (((~(nFrameLen >> 8)) & 0xFF));
        ps2PktOut[nDstPos + i++] = (short) (((~nFrameLen) & 0xFF));
        ps2PktOut[nDstPos + i++] = s2OpCode;
        if (nLen > 0) {
            System.arraycopy(ps2Data, 0, ps2PktOut, nDstPos + i, nLen);
        }
        i += nLen;
        // The CRC covers from the length high byte to the last data byte, skipping FF AA, the same
        // span the parser checks apart from the CRC bytes themselves.
        s2CRC = CRC16l(ps2PktOut, nDstPos + 2, i - 2);
        ps2PktOut[nDstPos + i++] = (short) (s2CRC >> 8);
        ps2PktOut[nDstPos + i++] = (short) (s2CRC & 0xFF);
        return nLen + 9;
    }


    /**
     * Whether the key's last command opcode has been learned for this link.
     */
    private volatile boolean mbGotKeyLastAPDUOP = false;
    /**
     * When true this exchange sends OP_SEND_APDU2, else OP_SEND_APDU; it is first set to differ
     * from the opcode the key reports and is flipped at the start of each later exchange.
     */
    private volatile boolean mbKeyLastAPDUOP = false;
    /**
     * Four-byte argument for OP_REQUEST_RESPOND: offset then length, each high byte first.
     */
    private short[] ms2TmpBuffer = new short[64];
    /**
     * Frames to be written; since 9 + nLen must fit in 4096, commands longer than 4087 bytes
     * cannot be framed.
     */
    private short[] ms2SendBufferTmp = new short[4096];
    /**
     * Data part of each dequeued event; its 4096 length bounds the answer length taken from
     * STATUS, and GetEventData drops longer events.
     */
    private short[] ms2RecvBufferTmp = new short[4096];

    /**
     * One-element holders that GetEventData fills in place of several return values.
     */
    private short[] mps2OpCodeTmp = new short[1];
    private long[] mplTimeTmp = new long[1];
    private int[] mpnRecvLenTmp = new int[1];

    // 常量
    static final int KEY_STATUS_UNKNOWN = 0;
    static final int KEY_STATUS_RECVING = 1;
    static final int KEY_STATUS_EXCUTING = 2;
    static final int KEY_STATUS_RESPOND = 3;

    /**
     * Host-to-key opcodes lie below 0x80, key-to-host opcodes from 0x80.
     */
    static final int OP_SEND_APDU = 0x00;
    static final int OP_SEND_APDU2 = 0x08;
    static final int OP_REQUEST_STATUS = 0x01;
    static final int OP_REQUEST_RESPOND = 0x02;
    static final int OP_FINISH_RESPOND = 0x03;
    static final int OP_CANCEL = 0x04;
    static final int OP_SET_BAUDRAT = 0x05;
    static final int OP_GET_VERSION = 0x06;
    static final int OP_ACK = 0x80;
    static final int OP_NAK = 0x81;
    static final int OP_BUSY = 0x82;
    static final int OP_STATUS = 0x83;
    static final int OP_SHORT_RESPOND = 0x84;
    static final int OP_RESPOND = 0x85;
    static final int OP_VERSION = 0x86;

    static final int RESET_COS_CMD = 0xA4;

    /**
     * Stages of doSendApdu; the loop succeeds once the stage reaches STAGE_RECVFINISH.
     */
    static final int STAGE_TESTCOMM = 0;
    static final int STAGE_NONE = 1;
    static final int STAGE_SEND = 2;
    static final int STAGE_RECV = 3;
    static final int STAGE_RECVLEN = 4;
    static final int STAGE_RECVFINISH = 5;
    static final int STAGE_CONFIRMACK = 6;
    static final int STAGE_DONE = 7;

    /**
     * In GetTickCount units: resend interval, busy hold-off; the send cap is checked in
     * doSendApdu.
     */
    static final int SERIAL_TIMEOUT = 3000;
    static final int SERIAL_BUSYTIME = 1500;
    static final int SERIAL_MAXSENDTRY = 10;

    /**
     * Largest answer segment asked for in one OP_REQUEST_RESPOND.
     */
    static final int MAX_iAP_DATA_PKT = 494;

    /**
     * 发送APDU
     * @param ps2Send 发送数据
     * @param nSendLen 发送数据长度
     * @param ps2Recv 返回数据
     * @param pnRecvLen 返回数据长度
     * @return 0 成功，否则为错误码
     */
    private int doSendApdu(short[] ps2Send, int nSendLen, short[] ps2Recv, int[] pnRecvLen) {
        // Drives one command and answer exchange as a loop: each pass decides whether a frame is
        // due, then drains queued events and moves nStage. Sends are timed by backdating
        // dwLastSendTime, as a value SERIAL_TIMEOUT or more in the past makes the next pass send
        // at once. It returns 0 once the answer is in ps2Recv and pnRecvLen[0], 0xE0601701 for
        // silence, a failed send-step write, too many sends or a disconnect, and 0xE0601702 for an
        // unusable reply or a failed cancel write.
        int nLen = 0, nCmdTryCount = 0, nRet = 0xE0601701, nStage = STAGE_SEND, nKeyDataLen = 0, nTotalSendTime = 0;
        short s2OpCode = 0;
        long dwTime = 0;
        long dwLastRecvTime = 0;
        long dwLastSendTime = 0;
        long dwLastBusyTime = 0;
        boolean bRecvBusy = false;
        boolean bCmdSend = false;

        int nRecvLen = 0;
        int nRespondOffset = 0, nRespondLen = 0;

        bRecvBusy = false;
        dwLastSendTime = dwLastRecvTime = TimeUtil.GetTickCount();

        // Drops events left over from earlier calls, so old replies are not read as this
        // exchange's.
        ClearEventBuffer();
        if (mbGotKeyLastAPDUOP) {
            // Flips the opcode from the previous exchange; STATUS replies are later checked
            // against this choice.
            mbKeyLastAPDUOP = !mbKeyLastAPDUOP;
            nStage = STAGE_SEND;
            // Backdated 30000 ticks so the first pass sends at once.
            dwLastSendTime -= 30000;
        } else {
            // start communicate
            nStage = STAGE_TESTCOMM;
            // Nothing is known of the key yet: status requests go out every SERIAL_TIMEOUT / 3
            // (1000) ticks until any event arrives.
            ClearEventBuffer();
            dwLastSendTime -= 30000;
        }

        // Ends only through a return or a disconnect; a disconnect returns 0xE0601701 after the
        // loop.
        while (mnDisconnectEvent == 0) {

            // check send
            dwTime = TimeUtil.GetTickCount();

            // No event for 3 * SERIAL_TIMEOUT (9000 ticks) ends the exchange; each dequeued event
            // resets this clock to its own arrival tick.
            if ((dwTime - dwLastRecvTime) >= (SERIAL_TIMEOUT * 3)) {
                nRet = 0xE0601701;
                return nRet;
            }

            // STAGE_TESTCOMM polls on its own 1000-tick clock and is not counted against
            // SERIAL_MAXSENDTRY.
            if (STAGE_TESTCOMM == nStage && (dwTime - dwLastSendTime) >= (SERIAL_TIMEOUT / 3)) {
                nLen = GeneratePacket((short) (OP_REQUEST_STATUS), null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                if (write(ms2SendBufferTmp, nLen) != 0) {
                    nRet = 0xE0601701;
                    return nRet;
                }
                dwLastSendTime = TimeUtil.GetTickCount();
            } else if (bRecvBusy && (dwTime - dwLastBusyTime) <= SERIAL_BUSYTIME) {
                // 忽略发送，
            } else {
                // When the busy window has passed, this pass only clears the flag; sending resumes
                // on the next pass.
                if (bRecvBusy && (dwTime - dwLastBusyTime) > SERIAL_BUSYTIME) {
                    bRecvBusy = false;
                } else if ((dwTime - dwLastSendTime) >= SERIAL_TIMEOUT) {
                    // One counter for the whole exchange, bumped each time this timed step runs,
                    // segment requests and STAGE_RECV waits included; the post-increment lets 11
                    // through and fails the 12th.
                    if (nTotalSendTime++ > SERIAL_MAXSENDTRY) {
                        nRet = 0xE0601701;
                        return nRet;
                    }
                    switch (nStage) {
                        case STAGE_NONE:
                            // Polls the key's state.
                            nLen = GeneratePacket((short) (OP_REQUEST_STATUS), null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            if (write(ms2SendBufferTmp, nLen) != 0) {
                                nRet = 0xE0601701;
                                return nRet;
                            }
                            dwLastSendTime = TimeUtil.GetTickCount();
                            break;
                        case STAGE_SEND:
                            // Once the command is out, timed re-sends in this stage ask for status
                            // instead of repeating it; clearing bCmdSend is what makes the APDU go
                            // out again.
                            if (bCmdSend) {
                                nLen = GeneratePacket((short) (OP_REQUEST_STATUS), null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            } else {
                                nLen = GeneratePacket((short) (mbKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU), ps2Send, nSendLen, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                                if (nCmdTryCount++ > 0) {
                                }
                            }
                            // A command too long to frame gives no packet and fails at once.
                            if (nLen == 0 || write(ms2SendBufferTmp, nLen) != 0) {
                                nRet = 0xE0601701;
                                return nRet;
                            }
                            bCmdSend = true;
                            dwLastSendTime = TimeUtil.GetTickCount();
                            break;
                        case STAGE_RECVLEN:
                            // 请求KEY返回下一段应答数据
                            nKeyDataLen = nRespondLen - nRespondOffset;
                            // Example: answer length 1000 is fetched as offset 0 length 494,
                            // offset 494 length 494, then offset 988 length 12.
                            if (nKeyDataLen > MAX_iAP_DATA_PKT) {
                                nKeyDataLen = MAX_iAP_DATA_PKT;
                            }

                            ms2TmpBuffer[0] = (short) (nRespondOffset >> 8);
                            ms2TmpBuffer[1] = (short) (nRespondOffset & 0xFF);
                            ms2TmpBuffer[2] = (short) (nKeyDataLen >> 8);
                            ms2TmpBuffer[3] = (short) (nKeyDataLen & 0xFF);

                            nLen = GeneratePacket((short) OP_REQUEST_RESPOND, ms2TmpBuffer, 4, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            if (write(ms2SendBufferTmp, nLen) != 0) {
                                nRet = 0xE0601701;
                                return nRet;
                            }
                            dwLastSendTime = TimeUtil.GetTickCount();
                            break;
                        default:
                            // 等待事件到来，最多约500ms
                            for (int i = 0; i < 50; i++) {
                                // These stages send nothing; the wait ends as soon as an event is
                                // queued.
                                TryAcquireSemaphore(s_sempEvent, 10);
                                if (QueryEventBufferSize() > 0) break;
                            }
                            break;
                    }
                }
            }

            // Short wait so an idle pass does not spin; a signal ends it early.
            if (QueryEventBufferSize() <= 0) {
                TryAcquireSemaphore(s_sempEvent, 10);
            }

            while (QueryEventBufferSize() > 0) {
                // check event
                GetEventData(mps2OpCodeTmp, mplTimeTmp, mpnRecvLenTmp, ms2RecvBufferTmp);
                s2OpCode = mps2OpCodeTmp[0];
                dwTime = mplTimeTmp[0];
                nRecvLen = mpnRecvLenTmp[0];

                bRecvBusy = false;
                dwLastRecvTime = dwTime;
                // Any reply proves the link and ends the STAGE_TESTCOMM polling.
                if (STAGE_TESTCOMM == nStage) {
                    nStage = STAGE_NONE;
                }

                switch (s2OpCode) {
                    case OP_ACK:
                        // ACK counts only after the command was sent; the loop then waits for the
                        // key's result.
                        if (nStage == STAGE_SEND) {
                            nStage = STAGE_RECV;
                        }
                        break;
                    case OP_NAK:
                        // Makes the next pass resend without waiting SERIAL_TIMEOUT; in STAGE_SEND
                        // with the command already out this is a status request.
                        dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                        break;
                    case OP_BUSY:
                        // Holds off sends for SERIAL_BUSYTIME from the BUSY's tick; in STAGE_NONE
                        // the key's pending work is also cancelled.
                        bRecvBusy = true;
                        dwLastBusyTime = dwTime;
                        if (STAGE_NONE == nStage) {
                            nLen = GeneratePacket((short) (OP_CANCEL), null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                            if (write(ms2SendBufferTmp, nLen) != 0) {
                                nRet = 0xE0601702;
                                return nRet;
                            }
                            nStage = STAGE_NONE;
                            dwLastSendTime = TimeUtil.GetTickCount();
                        }
                        break;
                    case OP_STATUS:// 4字节: KEY状态(1B) 数据长度(2B) 上次APDU类型(1B)
                        // Payload: state, answer length high and low, the key's last command
                        // opcode; any other size, or state 0, ends the exchange.
                        if (nRecvLen != 4) {
                            nRet = 0xE0601702;
                            return nRet;
                        }
                        if (ms2RecvBufferTmp[0] == 0) {
                            nRet = 0xE0601702;
                            return nRet;
                        }
                        // 判断KEY上次APDU的操作码
                        if (!mbGotKeyLastAPDUOP) {
                            // First STATUS after learning was reset: the opcode for this exchange
                            // is set to differ from the key's, so 0x00 or 0xFF leads to
                            // OP_SEND_APDU2 and OP_SEND_APDU2 leads to OP_SEND_APDU; other values
                            // end the exchange.
                            if (ms2RecvBufferTmp[3] == 0x00 || ms2RecvBufferTmp[3] == 0xFF)
                            {
                                mbGotKeyLastAPDUOP = true;
                                mbKeyLastAPDUOP = true;
                            }
                            else if (ms2RecvBufferTmp[3] == OP_SEND_APDU2) {
                                mbGotKeyLastAPDUOP = true;
                                mbKeyLastAPDUOP = false;
                            } else {
                                // 由于是在本地实现sendapdu的接口  所以如果遇到上面的识别码之外的情况
                                // 就抛出错误，终止接口
                                nRet = 0xE0601702;
                                return nRet;
                            }
                        } else if (mbKeyLastAPDUOP != (ms2RecvBufferTmp[3] == OP_SEND_APDU2)) {
                            // 如果不相等  将给key重新发送
                            nStage = STAGE_SEND;
                            // Backdated to 100 ticks short of SERIAL_TIMEOUT, so the resend waits
                            // about 100 ticks rather than a full interval; clearing bCmdSend makes
                            // it the APDU, not a status poll.
                            dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT + 100;
                            bCmdSend = false;
                            break;
                        }

                        // With no command sent yet, the key's state decides the next step.
                        if (STAGE_NONE == nStage) {
                            // The key is still executing: its work is cancelled and sends are held
                            // off.
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                bRecvBusy = true;
                                dwLastBusyTime = dwTime;
                                // cancel command
                                nLen = GeneratePacket((short) (OP_CANCEL), null, 0, ms2SendBufferTmp, 0, ms2SendBufferTmp.length);
                                if (write(ms2SendBufferTmp, nLen) != 0) {
                                    nRet = 0xE0601702;
                                    return nRet;
                                }
                                nStage = STAGE_NONE;
                                dwLastSendTime = TimeUtil.GetTickCount();
                                break;
                            }
                            // resend command(APDU)
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_RECVING) {
                                // The key is receiving: the command is sent at once.
                                nStage = STAGE_SEND;
                                dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                                break;
                            }
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                // RequestRespond
                                nStage = STAGE_SEND;
                                // A ready answer is not fetched here; the command is sent at once
                                // instead.
                                dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                                break;
                            }
                        } else if (STAGE_SEND == nStage) {
                            //check the status of key
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                // KEY正在执行，等待
                                bRecvBusy = true;
                                // Waits without sending for SERIAL_BUSYTIME.
                                dwLastBusyTime = dwTime;
                                break;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RECVING) {
                                //send command again
                                if (ms2RecvBufferTmp[3] != (mbKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU)) {
                                    // Resends only when the key's last opcode is not this
                                    // exchange's; otherwise it keeps waiting.
                                    nStage = STAGE_SEND;
                                    bCmdSend = false;
                                    dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                                }
                                break;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                // Answer ready: its length comes from bytes 1 and 2, and segment
                                // requests start at once from offset 0.
                                nStage = STAGE_RECVLEN;
                                nKeyDataLen = (ms2RecvBufferTmp[1] * 256 + ms2RecvBufferTmp[2]);

                                // Answers longer than 4096, the length of ms2RecvBufferTmp, end
                                // the exchange.
                                if (nKeyDataLen > ms2RecvBufferTmp.length) {
                                    nRet = 0xE0601702;
                                    return nRet;
                                }

                                nRespondOffset = 0;
                                nRespondLen = nKeyDataLen;
                                dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                            }
                        } else if (STAGE_RECV == nStage) {
                            // Same handling as in STAGE_SEND for an executing key or a ready
                            // answer.
                            if (ms2RecvBufferTmp[0] == KEY_STATUS_EXCUTING) {
                                // KEY正在执行，等待
                                bRecvBusy = true;
                                dwLastBusyTime = dwTime;
                                break;
                            } else if (ms2RecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                nStage = STAGE_RECVLEN;
                                nKeyDataLen = (ms2RecvBufferTmp[1] * 256 + ms2RecvBufferTmp[2]);

                                if (nKeyDataLen > ms2RecvBufferTmp.length) {
                                    nRet = 0xE0601702;
                                    return nRet;
                                }

                                nRespondOffset = 0;
                                nRespondLen = nKeyDataLen;
                                dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                            }
                        }
                        break;
                    case OP_SHORT_RESPOND:
                        // Whole answer in one event; fewer than 2 bytes ends the exchange.
                        if (nRecvLen < 2) {
                            nRet = 0xE0601702;
                            return nRet;
                        }

                        // Taken only while waiting for an answer; in other stages it is ignored.
                        if (STAGE_RECV == nStage || STAGE_RECVLEN == nStage) {
                            System.arraycopy(ms2RecvBufferTmp, 0, ps2Recv, 0, nRecvLen);

                            pnRecvLen[0] = nRecvLen;
                            nStage = STAGE_RECVFINISH;
                        }
                        break;
                    case OP_RESPOND:
                        if (nRecvLen <= 0) {
                            nRet = 0xE0601702;
                            return nRet;
                        }

                        if (STAGE_RECVLEN == nStage) {
                            // Each segment is appended at the running offset; one that passes
                            // nRespondLen ends the exchange, an exact fit finishes it, otherwise
                            // the next segment is asked for at once.
                            System.arraycopy(ms2RecvBufferTmp, 0, ps2Recv, nRespondOffset, nRecvLen);
                            nRespondOffset += nRecvLen;

                            if (nRespondOffset > nRespondLen) {
                                nRet = 0xE0601702;
                                return nRet;
                            }

                            if (nRespondOffset == nRespondLen) {
                                pnRecvLen[0] = nRespondLen;
                                nStage = STAGE_RECVFINISH;
                            } else {
                                // 立即请求下一段数据
                                dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                            }
                        }
                        break;
                    case OP_VERSION:
                        // Makes the next pass poll status at once, then falls through to default.
                        if (STAGE_TESTCOMM == nStage || STAGE_NONE == nStage) {
                            nStage = STAGE_NONE;
                            dwLastSendTime = TimeUtil.GetTickCount() - SERIAL_TIMEOUT;
                        }
                    default:
                        break;
                }
                // Stops draining once the answer is complete; later events stay queued until the
                // next exchange clears them.
                if (nStage >= STAGE_RECVFINISH) {
                    break;
                }
            }
            // pnRecvLen[0] was set when the stage reached STAGE_RECVFINISH, so this returns
            // success.
            if (nStage >= STAGE_RECVFINISH) {
                if (nStage < STAGE_RECVFINISH) {
                    if (nRet != 0) {
                        return nRet;
                    }
                    return 0xE0601701;
                }

                return 0;
            }
        }
        // Reached only when OnDisconnect set mnDisconnectEvent.
        return 0xE0601701;
    }

    /**
     * Staging copies for sendApdu: the command as unsigned shorts and the answer before it is
     * narrowed to bytes.
     */
    private short[] ms2SendApduBuffer = new short[8 * 1024];
    private short[] ms2RecvApduBuffer = new short[8 * 1024];
    /**
     * Used in place of ps1Recv and pnRecvLen when the caller passes null for ps1Recv.
     */
    private byte[] mbyRecvApduBuffer = new byte[8 * 1024];
    private int[] mbyRecvApduBufferLen = new int[1];

    /**
     * Set by OnDisconnect, cleared at the start of each sendApdu.
     */
    private int mnDisconnectEvent = 0;
    /**
     * Set by OnConnect and OnDisconnect; sendApdu consumes it to drop the learned opcode.
     */
    private volatile boolean mbCleanGotKeyLastAPDUOP = false;

    /**
     * 发送APDU
     *
     * @param ps1Send   发送数据
     * @param nSendLen  发送数据长度
     * @param ps1Recv   返回数据
     * @param pnRecvLen 返回数据长度
     * @return 返回结果
     */
    public int sendApdu(byte[] ps1Send, int nSendLen, byte[] ps1Recv, int[] pnRecvLen) {
        int i = 0, nRet = 0;

        // 这个不是线程安全的
        if (ps1Recv == null) {  // 调用方不需要返回数据时，复用内部buffer
            // Capacity becomes the internal buffer's 8192.
            ps1Recv = mbyRecvApduBuffer;
            pnRecvLen = mbyRecvApduBufferLen;
            pnRecvLen[0] = ps1Recv.length;
        }
        // pnRecvLen brings the receive buffer's capacity in and takes the answer's length out.
        int nRecvCapacity = pnRecvLen[0];

        // After a connect or disconnect the opcode is learned again through STAGE_TESTCOMM.
        if (mbCleanGotKeyLastAPDUOP) {
            mbGotKeyLastAPDUOP = false;
            mbCleanGotKeyLastAPDUOP = false;
        }
        // Clears a disconnect seen before this call so the loop can run.
        mnDisconnectEvent = 0;
        // 长度为0，属于重置指令，交给KEY解决，我们只负责转发
        if (0 == nSendLen) {
            // Sent as the single byte 0xA4.
            ms2SendApduBuffer[0] = (short) RESET_COS_CMD;
            nRet = doSendApdu(ms2SendApduBuffer, 1, ms2RecvApduBuffer, pnRecvLen);
        } else {
            // Each byte becomes 0..255 before framing.
            for (i = 0; i < nSendLen; i++) {
                ms2SendApduBuffer[i] = (short) (ps1Send[i] & 0xFF);
            }
            nRet = doSendApdu(ms2SendApduBuffer, nSendLen, ms2RecvApduBuffer, pnRecvLen);
        }

        // Any failure also forgets the learned opcode, so the next call starts with STAGE_TESTCOMM
        // again.
        if (nRet != 0) {                // 出错
            mbGotKeyLastAPDUOP = false;
        } else if (pnRecvLen[0] > nRecvCapacity) {
            // The answer does not fit the caller's buffer, which is left untouched.
            nRet = 0xE0601503;
        } else {                        // 返回结果
            // Narrows each answer short back to a byte.
            for (i = 0; i < pnRecvLen[0]; i++) {
                ps1Recv[i] = (byte) (ms2RecvApduBuffer[i] & 0xFF);
            }
        }
        return nRet;
    }


    /**
     * Logs nLen and the current tick, then each byte as two hex digits, rebuilding the string once
     * per byte.
     */
    private void LogData(String tag, byte[] buffer, int nLen) {
        int i = 0;
        String strMsg = String.format("%dB@%d:", nLen, TimeUtil.GetTickCount());

        for (i = 0; i < nLen; i++) {
            strMsg += String.format("%02X", buffer[i]);
        }
        LogUtil.d(TAG, tag + strMsg);
    }
}
