/*
 * Keeps two machines in step over UDP, then swaps stacks of serialized objects over a
 * gzip-compressed TCP connection. The constructors start a daemon thread whose run loop acts on
 * the volatile state field. The caller drives it by setting state through startSync or
 * startClearing, and reads the outcome through checkSync, checkClearingEnd, checkClearingError and
 * checkError. Every UDP datagram carries a signal byte at index STATE and a round counter at index
 * SYNC_ID, and both ends must agree on syncID for a REQUEST, RESPONCE or CONFIRM to be accepted.
 * Blocking checks wait on this object's monitor and are woken by run after each pass or by
 * dispose.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Runs as its own thread, so the caller and run share state, syncID and both stacks only through
 * volatile fields; state is both the command from the caller and the result read back.
 */
final class NetSyncronizer extends Thread
{
    //constants
    static final int STATE = 0;
    static final int SYNC_ID = 1;
    
    /**
     * CONNECT, CONFIRM, TRANSFER and CLEARING are the busy states that the blocking checks wait
     * through; the others are results that run idles in, echoes errors from, or shuts down on.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_FINISHED = 1;
    static final int STATE_ERROR = 2;
    static final int STATE_CONNECT = 3;
    static final int STATE_CLEARING = 4;
    static final int STATE_CLEARING_ERROR = 5;
    static final int STATE_CONFIRM = 6;
    static final int STATE_TRANSFER = 7;
    static final int STATE_DISPOSED = 8;
    
    /**
     * Signal codes written at index STATE. The client sends SYNC to start a round and CONFIRM
     * answers it. REQUEST, RESPONCE and CONFIRM form the clearing exchange, ERROR is echoed by a
     * side sitting in an error state, and DISPOSED announces shutdown. No send in this class
     * writes CONNECT, but a received CONNECT is still treated as a sign that the peer has moved
     * on.
     */
    static final byte SIGNAL_CONNECT = 0x01;
    static final byte SIGNAL_SYNC = 0x02;
    static final byte SIGNAL_REQUEST = 0x03;
    static final byte SIGNAL_RESPONCE = 0x04;
    static final byte SIGNAL_CONFIRM = 0x05;
    static final byte SIGNAL_ERROR = 0x06;
    static final byte SIGNAL_DISPOSED = 0x07;

    // 受信で読むのは、ゲームが送信スタックに積むもの(設定・キャラクタ・顔・ステージ・文字列配列)を作るクラスだけ。
    static final ObjectInputFilter RECEIVE_FILTER = ObjectInputFilter.Config.createFilter(
        "java.util.Stack;java.util.Vector;java.util.ArrayList;java.lang.Object;java.lang.String;java.io.File;"
        + "java.awt.Point;java.awt.Rectangle;java.awt.geom.AffineTransform;jp.ac.selnovo.s1041154.kfa.*;!*");

    /**
     * All three are socket timeouts in milliseconds, and they are static, so they apply to every
     * instance. syncTime is the quiet period that ends the sync handshake, and syncCheckTime
     * bounds each receive while SYNC is awaited or sent. checkTime bounds each receive in
     * clearing, and the client scales it by its retry count.
     */
    static int syncTime = 500;
    static int syncCheckTime = 30;
    static int checkTime = 4;

    //data
    final DatagramSocket socket;
    /**
     * Each packet wraps its matching array for its whole life, so writes into sendData or
     * confirmData change the next datagram sent. A receive also overwrites the packet's address
     * and port with the sender's, which is how replies through confirmPacket reach whoever sent
     * the last datagram.
     */
    final DatagramPacket sendPacket, receivePacket, confirmPacket;
    final boolean isHost;
    /**
     * Payload size; each data buffer is two bytes longer to hold the signal and sync ID header.
     */
    final int datalength;
    volatile byte[] sendData, receiveData, confirmData;
    /**
     * The transfer replaces receiveStack rather than filling it, so popObj after a sync reads the
     * stack the peer sent, and the object the peer pushed last is popped first.
     */
    volatile Stack sendStack, receiveStack;
    /**
     * syncID is the round counter sent at index SYNC_ID. On each side it rises by two in a
     * successful sync and by one at the end of every clearing.
     */
    volatile byte syncID, syncState;
    volatile int state;
    /**
     * run calls notify only while this is set, so non-blocking polls cause no monitor traffic.
     */
    volatile boolean isBlocking;

    /**
     * 通信オブジェクトを生成。(サーバー側)
     * bindPortには、バインドするポートを指定。
     * dataLengthには、送られるデータのサイズを指定。
     */
    public NetSyncronizer(int bindPort, int dataLength) throws SocketException, SecurityException
    {
        // The host binds the given port and leaves the destination unset; the peer address is
        // learned from the first SYNC datagram in run. The thread is started last, after every
        // field it reads is set.
        datalength = dataLength;
        isHost = true;
        sendData = new byte[datalength + 2];
        receiveData = new byte[datalength + 2];
        confirmData = new byte[2];
        socket = new DatagramSocket(bindPort);
        sendPacket = new DatagramPacket(sendData, sendData.length);
        receivePacket = new DatagramPacket(receiveData, receiveData.length);
        confirmPacket = new DatagramPacket(confirmData, confirmData.length);
        sendStack = new Stack();
        receiveStack = new Stack();
        syncID = 0;
        state = STATE_IDLE;
        setDaemon(true);
        start();
    }

    /**
     * 通信オブジェクトを生成。(クライアント側)
     * serverHostには、サーバーのIPアドレスを文字列で指定。
     * serverPortには、サーバー側のポートを指定。
     * dataLengthには、送られるデータのサイズを指定。
     */
    public NetSyncronizer(String serverHost, int serverPort, int dataLength) throws SocketException, SecurityException, UnknownHostException
    {
        datalength = dataLength;
        isHost = false;
        sendData = new byte[datalength + 2];
        receiveData = new byte[datalength + 2];
        confirmData = new byte[2];
        // The client binds locally to the same port number it sends to, so the host sees
        // serverPort as the client's source port. The host later opens its TCP listener on that
        // number, which is the port the client's TCP connect targets.
        socket = new DatagramSocket(serverPort);
        sendPacket = new DatagramPacket(sendData, sendData.length);
        receivePacket = new DatagramPacket(receiveData, receiveData.length);
        confirmPacket = new DatagramPacket(confirmData, confirmData.length);
        sendStack = new Stack();
        receiveStack = new Stack();
        syncID = 0;
        state = STATE_IDLE;
        // Both packets point at the server, so every SYNC, REQUEST and CONFIRM from the client
        // goes there; run also connects the socket to this address at the first sync.
        sendPacket.setAddress(InetAddress.getByName(serverHost));
        sendPacket.setPort(serverPort);
        confirmPacket.setAddress(sendPacket.getAddress());
        confirmPacket.setPort(sendPacket.getPort());
        setDaemon(true);
        start();
    }

    /**
     * 各機器と通信を確認するための待ち時間を設定できる。
     */
    public static void setCheckTime(int ms)
    {
        // Static, so it changes the clearing timeouts of every instance, including ones already
        // running. The value becomes a millisecond socket timeout, and zero means a receive waits
        // without limit.
        checkTime = ms;
    }
    
    /**
     * ホスト側はtrueを返す。
     */
    public boolean isServerHost()
    {
        return isHost;
    }
    
    public byte[] getSendData()
    {
        // Returns the live buffer behind sendPacket; run overwrites its bytes at index 0 and 1
        // during clearing.
        return sendData;
    }
    
    public byte[] getReceiveData()
    {
        // Live buffer filled by each receive into receivePacket during clearing; the protocol here
        // reads only its first two bytes.
        return receiveData;
    }

    /**
     * 送信データスタックを初期化。
     */
    public void clearObj()
    {
        // Empties only the send side; the receive stack is cleared by startSync or checkError.
        sendStack.clear();
    }

    /**
     * 送信スタックにオブジェクトを追加。
     */
    public void pushObj(Object sendObj)
    {
        // The whole stack is serialized at the next transfer, so each object must be of a class
        // the peer's RECEIVE_FILTER admits, or the peer's read fails.
        sendStack.push(sendObj);
    }

    /**
     * 受信スタックから受信したオブジェクトを取り出す。
     */
    public Object popObj()
    {
        // Returns null on empty, so a pushed null and an empty stack look alike to the caller.
        if(receiveStack.empty())
        {
            return null;
        }
        return receiveStack.pop();
    }

    /**
     * 他の機器と送受信を開始するように指示する。
     * 同期完了まで待たない。
     * 受信スタックを自動的にクリアする。
     */
    public void startSync()
    {
        // Old received objects are dropped before run sees CONNECT. Setting state here replaces
        // whatever state run was in, including ERROR, so this is also how a caller leaves an
        // error.
        receiveStack.clear();
        state = STATE_CONNECT;
    }

    /**
     * 他の機器との送受信が完了したかを返す。
     * blockがtrueの場合は終了を待つ。
     * 完了していれば送信スタックをクリアし、trueを返す。
     */
    public boolean checkSync(boolean block)
    {
        // Waits while run is in a busy sync state. run wakes it after each loop pass while
        // isBlocking is true, and dispose wakes it with notifyAll after setting DISPOSED. An
        // interrupt ends the wait early and falls through to the state check.
        if(block)
        {
            try
            {
                isBlocking = true;
                synchronized(this)
                {
                    while(state == STATE_CONNECT || state == STATE_CONFIRM || state == STATE_TRANSFER)
                    {
                        wait();
                    }
                }
            }
            catch(InterruptedException ie){}
        }
        isBlocking = false;
        // Only FINISHED counts as success; ERROR, or a sync still running when block is false,
        // returns false and leaves state as it is. Both ends hold the same syncID after a sync, so
        // both pass the same value to KFutil.setRandom. Example: from 0, the handshake timeout
        // gives 1 and the finished transfer gives 2, so 2 is passed. Going back to IDLE lets run
        // idle until the next start call.
        if(state == STATE_FINISHED)
        {
            KFutil.setRandom(syncID);
            sendStack.clear();
            state = STATE_IDLE;
            return true;
        }
        return false;
    }

    /**
     * クリア処理を開始する。
     */
    public void startClearing()
    {
        // run begins the clearing exchange on its next pass; clearing moves no objects and only
        // checks over UDP that both sides reached the same step.
        state = STATE_CLEARING;
    }

    /**
     * クリア処理が終了しているかを返す。
     * blockがtrueの場合は終了を待つ。
     */
    public boolean checkClearingEnd(boolean block)
    {
        if(block)
        {
            try
            {
                isBlocking = true;
                synchronized(this)
                {
                    while(state == STATE_CLEARING || state == STATE_CONFIRM)
                    {
                        wait();
                    }
                }
            }
            catch(InterruptedException ie){}
        }
        isBlocking = false;
        // True once state has left CLEARING and CONFIRM, which includes error outcomes, so callers
        // still need checkClearingError or checkError to tell success from failure.
        return state != STATE_CLEARING && state != STATE_CONFIRM;
    }

    /**
     * クリア処理に失敗したかを返す。
     */
    public boolean checkClearingError()
    {
        // CLEARING_ERROR covers an echoed ERROR signal and a clearing loop that ended without a
        // match; a clearing that sees the peer ahead ends in plain ERROR, which only checkError
        // reports.
        return state == STATE_CLEARING_ERROR;
    }

    /**
     * 最後のタスクでエラーが発生したかを返す。
     * エラーが発生した場合は、スタックはクリアされる。
     */
    public boolean checkError()
    {
        // State stays ERROR, so run keeps answering every incoming datagram with SIGNAL_ERROR
        // until the caller starts a new sync or clearing.
        if(state == STATE_ERROR)
        {
            sendStack.clear();
            receiveStack.clear();
            return true;
        }
        return false;
    }

    /**
     * 通信を完全に終了。
     */
    public void dispose()
    {
        // 相手に終了を知らせる。相手が今のIDの確認中でも次のIDのクリア処理中でもエラーになるよう、両方のIDで送る。
        try
        {
            // These packets carry no address and rely on the socket's connected peer; any failure
            // to send is ignored so the close below still happens.
            socket.send(new DatagramPacket(new byte[]{SIGNAL_DISPOSED, syncID}, 2));
            socket.send(new DatagramPacket(new byte[]{SIGNAL_DISPOSED, (byte)(syncID + 1)}, 2));
        }
        catch(Exception e)
        {
        }
        // Closing first makes any receive inside run fail at once, and the state change lets its
        // inner loops end. run then returns through either the DISPOSED case or the error case,
        // which returns once it sees the closed socket.
        socket.disconnect();
        socket.close();
        state = STATE_DISPOSED;
        synchronized(this)
        {
            // notifyAll wakes every blocked checkSync or checkClearingEnd caller, and each then
            // finds a state that is not busy.
            notifyAll();
        }
    }

    /**
     * 状態に応じてホスト側またはクライアント側の通信処理を繰り返す。
     */
    public void run()
    {
        // Host and client run mirror-image loops; each switch pass serves one request from the
        // caller, and the code after the switch wakes a blocked caller.
        if(isHost)
        {
            while(true)
            {
                switch (state)
                {
                    case STATE_IDLE:
                    case STATE_FINISHED:
                    case STATE_TRANSFER:
                        try
                        {
                            // Nothing to do in these states; the 1 ms sleep keeps the loop from
                            // spinning while it waits for the caller to change state.
                            sleep(1);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                        break;
                    case STATE_CLEARING_ERROR:
                    case STATE_ERROR:
                        // dispose()で閉じたソケットは受信できないので、エラー状態のまま回り続けずにスレッドを終える。
                        if(socket.isClosed()) return;
                        // Any datagram that arrives is bounced back to its sender with
                        // SIGNAL_ERROR, so a peer still running a handshake learns of the failure
                        // and ends its own round. The 2 ms timeout keeps each pass short so state
                        // changes made by the caller are seen quickly.
                        try
                        {
                            socket.setSoTimeout(2);
                            socket.receive(confirmPacket);
                            confirmData[STATE] = SIGNAL_ERROR;
                            socket.send(confirmPacket);
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    case STATE_CONNECT:
                        // Each receive waits at most syncCheckTime so the loop can notice a state
                        // change made by the caller. The host adopts the client's syncID from the
                        // SYNC, which keeps both counters equal for later steps.
                        while(state == STATE_CONNECT)
                        {
                            try
                            {
                                socket.setSoTimeout(syncCheckTime);
                                socket.receive(confirmPacket);
                                if(confirmData[STATE] == SIGNAL_ERROR)
                                {
                                    state = STATE_ERROR;
                                }
                                else if(confirmData[STATE] == SIGNAL_SYNC)
                                {
                                    state = STATE_CONFIRM;
                                    syncID = confirmData[SYNC_ID];
                                }
                            }
                            catch (SocketTimeoutException stoe)
                            {
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        // Any other way out, such as an ERROR signal or the caller changing state,
                        // ends the round as an error.
                        if(state != STATE_CONFIRM)
                        {
                            state = STATE_ERROR;
                            break;
                        }
                        // Only the first round connects. sendPacket takes the client's address
                        // from the SYNC datagram, and connecting the socket makes it accept
                        // datagrams only from that peer, whom later rounds reuse.
                        if(!socket.isConnected())
                        {
                            try
                            {
                                sendPacket.setAddress(confirmPacket.getAddress());
                                sendPacket.setPort(confirmPacket.getPort());
                                confirmPacket.setAddress(sendPacket.getAddress());
                                confirmPacket.setPort(sendPacket.getPort());
                                socket.connect(sendPacket.getAddress(), sendPacket.getPort());
                            }
                            catch(Exception e)
                            {
                                state = STATE_ERROR;
                                System.err.println(e.getMessage());
                                e.printStackTrace();
                                break;
                            }
                        }
                        // The host sends CONFIRM again for each datagram that still arrives, since
                        // an arriving SYNC means the client has not yet seen a CONFIRM. A full
                        // syncTime with nothing arriving means the client stopped sending, so the
                        // host moves to transfer and raises syncID, as the client does on its own
                        // timeout.
                        while(state == STATE_CONFIRM)
                        {
                            try
                            {
                                confirmData[STATE] = SIGNAL_CONFIRM;
                                socket.send(confirmPacket);
                                try
                                {
                                    socket.setSoTimeout(syncTime);
                                    socket.receive(confirmPacket);
                                    if(confirmData[STATE] == SIGNAL_ERROR)
                                    {
                                        state = STATE_ERROR;
                                    }
                                }
                                catch(SocketTimeoutException stoe)
                                {
                                    // 相手の送信スタックが空かどうかは分からないので、空でも転送して相手と揃える。
                                    state = STATE_TRANSFER;
                                    syncID++;
                                }
                                catch(Exception e)
                                {
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        if(state == STATE_TRANSFER)
                        {
                            ServerSocket serverSocket = null;
                            Socket soc = null;
                            ObjectInputStream stream;
                            GZIPOutputStream gzip = null;
                            ObjectOutputStream os = null;
                            stream = null;
                            try
                            {
                                // Listens on the port number the UDP socket is connected to, which
                                // is the client's source port; the client binds to and dials that
                                // same number, so both sides meet there without another exchange.
                                serverSocket = new ServerSocket(socket.getPort());
                                serverSocket.setSoTimeout(10);
                                // The 10 ms accept timeout lets the loop recheck state, so dispose
                                // can end the wait; if state changes before a client connects, soc
                                // stays null and the round fails.
                                while(state == STATE_TRANSFER)
                                {
                                    try
                                    {
                                        soc = serverSocket.accept();
                                        break;
                                    }
                                    catch(SocketTimeoutException stoe)
                                    {
                                    }
                                }
                                if(soc == null)
                                {
                                    state = STATE_ERROR;
                                    // This break leaves the switch; the finally still closes the
                                    // listener, and the error state is kept.
                                    break;
                                }
                                // The host reads before it writes, while the client writes before
                                // it reads. The ObjectInputStream constructor blocks until the
                                // client's stream header arrives, and if both sides read first,
                                // neither would proceed. The filter is set before readObject, so
                                // only the listed classes are built.
                                stream = new ObjectInputStream(new GZIPInputStream(soc.getInputStream()));
                                stream.setObjectInputFilter(RECEIVE_FILTER);
                                receiveStack = (Stack)stream.readObject();

                                gzip = new GZIPOutputStream(soc.getOutputStream());
                                os = new ObjectOutputStream(gzip);
                                os.writeObject(sendStack);
                                // finish writes the gzip trailer without closing the socket, so
                                // the peer's GZIPInputStream reaches the end of the data while the
                                // connection is still open.
                                gzip.finish();
                                state = STATE_FINISHED;
                                // Second increment of the sync; with the timeout step, a round
                                // that started at 0 ends at 2.
                                syncID++;
                            }
                            catch (Exception e)
                            {
                                System.err.println(e.getMessage());
                                e.printStackTrace();
                                state = STATE_ERROR;
                            }
                            finally
                            {
                                // Each close is tried on its own, so one failure does not skip
                                // closing the socket and listener.
                                if(stream != null) try{stream.close();}catch(IOException ioe){}
                                if(gzip != null) try{gzip.close();}catch(IOException ioe){}
                                if(os != null) try{os.close();}catch(IOException ioe){}
                                if(soc != null) try{soc.close();}catch(IOException ioe){}
                                if(serverSocket != null) try{serverSocket.close();}catch(IOException ioe){}
                            }
                        }
                        // Catches every other exit, such as leaving the CONFIRM loop on an ERROR
                        // signal or the caller changing state, and reports it as a failed sync.
                        if(state != STATE_FINISHED)
                        {
                            state = STATE_ERROR;
                        }
                        break;
                    case STATE_CLEARING:
                        // The host waits for a REQUEST that carries its own syncID. A CONNECT,
                        // SYNC or DISPOSED with a higher ID means the client has already gone past
                        // this step. For example, a host at 3 that receives the DISPOSED with ID 4
                        // from the client's dispose fails with ERROR.
                        while(state == STATE_CLEARING)
                        {
                            try
                            {
                                socket.setSoTimeout(checkTime);
                                socket.receive(receivePacket);
                                if(receiveData[STATE] == SIGNAL_ERROR)
                                {
                                    state = STATE_CLEARING_ERROR;
                                    // This break leaves only the while loop; the check below then
                                    // leaves the state as CLEARING_ERROR.
                                    break;
                                }
                                else if(receiveData[SYNC_ID] == syncID && receiveData[STATE] == SIGNAL_REQUEST)
                                {
                                    state = STATE_CONFIRM;
                                }
                                if(syncID < receiveData[SYNC_ID] && (receiveData[STATE] == SIGNAL_CONNECT || receiveData[STATE] == SIGNAL_SYNC || receiveData[STATE] == SIGNAL_DISPOSED))
                                {
                                    state = STATE_ERROR;
                                    break;
                                }
                            }
                            catch(SocketTimeoutException se)
                            {
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        // Only CONFIRM goes on to the reply loop; ERROR also falls through but
                        // skips that loop, so syncID still advances below.
                        if(state != STATE_CONFIRM && state != STATE_ERROR)
                        {
                            state = STATE_CLEARING_ERROR;
                            break;
                        }
                        // RESPONCE is resent, each time followed by a receive of up to checkTime,
                        // until the client's CONFIRM with the same ID arrives, so a lost RESPONCE
                        // or CONFIRM is retried rather than fatal. A CONNECT, SYNC or DISPOSED
                        // with the same ID means the client left this step.
                        sendData[STATE] = SIGNAL_RESPONCE;
                        sendData[SYNC_ID] = syncID;
                        while(state == STATE_CONFIRM)
                        {
                            try
                            {
                                socket.send(sendPacket);
                                socket.setSoTimeout(checkTime);
                                socket.receive(confirmPacket);
                                if(confirmData[STATE] == SIGNAL_ERROR)
                                {
                                    state = STATE_CLEARING_ERROR;
                                    break;
                                }
                                if(confirmData[SYNC_ID] == syncID && confirmData[STATE] == SIGNAL_CONFIRM)
                                {
                                    state = STATE_FINISHED;
                                    break;
                                }
                                if(syncID == confirmData[SYNC_ID] && (confirmData[STATE] == SIGNAL_CONNECT || confirmData[STATE] == SIGNAL_SYNC || confirmData[STATE] == SIGNAL_DISPOSED))
                                {
                                    state = STATE_ERROR;
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        if(state != STATE_FINISHED && state != STATE_ERROR)
                        {
                            state = STATE_CLEARING_ERROR;
                        }
                        // syncID advances on every path that reaches here, success or error; the
                        // client increments at the same point of its clearing.
                        syncID++;
                        break;
                    case STATE_DISPOSED:
                        dispose();
                        return;
                }
                if(isBlocking)
                {
                    synchronized(this)
                    {
                        notify();
                    }
                }
            }
        }
        else
        {
            while(true)
            {
                switch(state)
                {
                    case STATE_IDLE:
                    case STATE_FINISHED:
                    case STATE_TRANSFER:
                        try
                        {
                            sleep(1);
                        }
                        catch(InterruptedException ie){}
                        break;
                    case STATE_ERROR:
                    case STATE_CLEARING_ERROR:
                        // dispose()で閉じたソケットは受信できないので、エラー状態のまま回り続けずにスレッドを終える。
                        if(socket.isClosed()) return;
                        try
                        {
                            socket.setSoTimeout(2);
                            socket.receive(confirmPacket);
                            confirmData[STATE] = SIGNAL_ERROR;
                            socket.send(confirmPacket);
                        }
                        catch(Exception e)
                        {
                        }
                        break;
                    case STATE_CONNECT:
                        // The first sync connects the datagram socket to the server whose address
                        // and port the constructor fixed.
                        if(!socket.isConnected())
                        {
                            try
                            {
                                socket.connect(sendPacket.getAddress(), sendPacket.getPort());
                            }
                            catch(Exception e)
                            {
                                state = STATE_ERROR;
                                System.err.println(e.getMessage());
                                e.printStackTrace();
                                break;
                            }
                        }
                        // The client keeps sending SYNC with its syncID, each time followed by a
                        // receive of up to syncCheckTime, until a CONFIRM with that same ID comes
                        // back.
                        confirmData[STATE] = SIGNAL_SYNC;
                        confirmData[SYNC_ID] = syncID;
                        while(state == STATE_CONNECT)
                        {
                            try
                            {
                                socket.send(confirmPacket);
                                socket.setSoTimeout(syncCheckTime);
                                socket.receive(confirmPacket);
                                if(confirmData[STATE] == SIGNAL_ERROR)
                                {
                                    state = STATE_ERROR;
                                }
                                else if(confirmData[SYNC_ID] == syncID && confirmData[STATE] == SIGNAL_CONFIRM)
                                {
                                    try
                                    {
                                        // After a matching CONFIRM, the client stops sending and
                                        // listens for syncTime. Silence means the host has stopped
                                        // too, so the client moves to transfer and raises syncID
                                        // in step with the host. If another CONFIRM arrives
                                        // instead, the outer loop runs again and resends SYNC.
                                        socket.setSoTimeout(syncTime);
                                        socket.receive(confirmPacket);
                                        if(confirmData[STATE] == SIGNAL_ERROR)
                                        {
                                            state = STATE_ERROR;
                                        }
                                    }
                                    catch(SocketTimeoutException stoe)
                                    {
                                        // 相手の送信スタックが空かどうかは分からないので、空でも転送して相手と揃える。
                                        state = STATE_TRANSFER;
                                        syncID++;
                                    }
                                    catch(Exception e)
                                    {
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        if(state == STATE_TRANSFER)
                        {
                            ObjectInputStream is;
                            Socket s = null;
                            GZIPOutputStream gzip = null;
                            ObjectOutputStream os = null;
                            is = null;
                            try
                            {
                                // The host may not have opened its listener yet, so a refused
                                // connect is retried every 10 ms while the state stays TRANSFER;
                                // other connect failures reach the outer catch as an error.
                                while(state == STATE_TRANSFER)
                                {
                                    try
                                    {
                                        s = new Socket(sendPacket.getAddress(), sendPacket.getPort());
                                        break;
                                    }
                                    catch(ConnectException e)
                                    {
                                        try
                                        {
                                            sleep(10);
                                        }
                                        catch (InterruptedException ex)
                                        {
                                        }
                                    }
                                }
                                if(s == null)
                                { 
                                    state = STATE_ERROR;
                                    break;
                                }

                                // The client writes its whole stack and finishes the gzip stream
                                // before it opens the input side, mirroring the host's
                                // read-then-write.
                                gzip = new GZIPOutputStream(s.getOutputStream());
                                os = new ObjectOutputStream(gzip);
                                os.writeObject(sendStack);
                                gzip.finish();

                                is = new ObjectInputStream(new GZIPInputStream(s.getInputStream()));
                                is.setObjectInputFilter(RECEIVE_FILTER);
                                receiveStack = (Stack)is.readObject();
                                state = STATE_FINISHED;
                                syncID++;
                            }
                            catch (Exception e)
                            {
                                System.err.println(e.getMessage());
                                e.printStackTrace();
                                state = STATE_ERROR;
                            }
                            finally
                            {
                                if(is != null) try{is.close();}catch(IOException ioe){}
                                if(gzip != null) try{gzip.close();}catch(IOException ioe){}
                                if(os != null) try{os.close();}catch(IOException ioe){}
                                if(s != null) try{s.close();}catch(IOException ioe){}
                            }
                        }
                        // Any exit other than a finished transfer, including an ERROR signal
                        // during the handshake, is reported as a failed sync.
                        if(state != STATE_FINISHED)
                        {
                            state = STATE_ERROR;
                        }
                        break;
                    case STATE_CLEARING:
                        // sleepCount counts REQUEST sends, up to 10, and later widens the CONFIRM
                        // wait to (sleepCount + 1) * checkTime. With checkTime 4 and three sends
                        // before a RESPONCE, the wait is 16 ms; at the cap it is 44 ms. A slow
                        // exchange therefore gets a longer quiet period before the client decides
                        // the host is done.
                        int sleepCount = 0;
                        sendData[STATE] = SIGNAL_REQUEST;
                        sendData[SYNC_ID] = syncID;
                        // The client resends REQUEST with its syncID until the host answers
                        // RESPONCE with the same ID. A CONNECT, SYNC or DISPOSED with a higher ID
                        // means the host is ahead, and the clearing ends as ERROR.
                        while(state == STATE_CLEARING)
                        {
                            try
                            {
                                if(sleepCount < 10) sleepCount++;
                                socket.send(sendPacket);
                                socket.setSoTimeout(checkTime);
                                socket.receive(receivePacket);
                                if(receiveData[STATE] == SIGNAL_ERROR)
                                {
                                    state = STATE_CLEARING_ERROR;
                                    break;
                                }
                                else if(receiveData[SYNC_ID] == syncID && receiveData[STATE] == SIGNAL_RESPONCE)
                                {
                                    state = STATE_CONFIRM;
                                }
                                if(syncID < receiveData[SYNC_ID] && (receiveData[STATE] == SIGNAL_CONNECT || receiveData[STATE] == SIGNAL_SYNC || receiveData[STATE] == SIGNAL_DISPOSED))
                                {
                                    state = STATE_ERROR;
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        // An echoed ERROR signal leaves CLEARING_ERROR, which also skips the
                        // confirm loop because that loop needs CONFIRM; only plain ERROR skips the
                        // syncID increment.
                        if(state == STATE_ERROR)
                        {
                            break;
                        }
                        // The client sends CONFIRM and listens. Silence for the widened timeout
                        // means the host got the CONFIRM and stopped sending RESPONCE, so clearing
                        // is done, and a datagram with a higher ID means the host already moved
                        // on, which also counts as done. A repeated RESPONCE only causes another
                        // send.
                        while(state == STATE_CONFIRM)
                        {
                            try
                            {
                                confirmData[STATE] = SIGNAL_CONFIRM;
                                confirmData[SYNC_ID] = syncID;
                                socket.send(confirmPacket);
                                try
                                {
                                    socket.setSoTimeout((sleepCount + 1) * checkTime);
                                    socket.receive(confirmPacket);
                                    if(confirmData[STATE] == SIGNAL_ERROR)
                                    {
                                        state = STATE_CLEARING_ERROR;
                                    }
                                    else if(syncID == confirmData[SYNC_ID] && (confirmData[STATE] == SIGNAL_CONNECT || confirmData[STATE] == SIGNAL_SYNC || confirmData[STATE] == SIGNAL_DISPOSED))
                                    {
                                        state = STATE_ERROR;
                                    }
                                    else if(syncID < confirmData[SYNC_ID])
                                    {
                                        state = STATE_FINISHED;
                                    }
                                }
                                catch(SocketTimeoutException stoe)
                                {
                                    state = STATE_FINISHED;
                                }
                                catch(Exception e)
                                {
                                }
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        if(state != STATE_FINISHED && state != STATE_ERROR)
                        {
                            state = STATE_CLEARING_ERROR;
                        }
                        // Advances once per clearing, matching the host's increment at the end of
                        // its own clearing.
                        syncID++;
                        break;
                    case STATE_DISPOSED:
                        dispose();
                        return;
                }
                if(isBlocking)
                {
                    synchronized(this)
                    {
                        notify();
                    }
                }
            }
        }
    }
    protected void finalize()
    {
        // If the object is collected without an explicit dispose, this closes the socket. After an
        // earlier dispose, the repeat sends fail and their errors are ignored.
        dispose();
    }
}
