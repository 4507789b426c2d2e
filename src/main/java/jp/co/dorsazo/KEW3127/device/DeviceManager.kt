/*
 * Connects the activity's start, stop and search buttons and its device spinner to Bluetooth
 * scanning and connection. Scan results from DeviceScanner fill the DeviceAdapter behind the
 * spinner. Picking an entry stores a new SPP or LE session in the shared ConnectionHolder, and
 * each session set there starts a coroutine that collects its state values. Those values drive the
 * UI: 2 shows the connected state and starts RealTime through Proc, 0 restores the idle controls,
 * and 3 runs the disconnect routine. The companion object holds the ConnectionHolder and the scan
 * dialog, so every DeviceManager instance shares them.
 */
package jp.co.dorsazo.KEW3127.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.bluetooth.BluetoothPeerSession
import app.bluetooth.BluetoothScanner
import app.bluetooth.ScanListener
import device.spp.SPPDevice
import discovery.DeviceScanner
import connection.ConnectionHolder
import connection.DeviceAdapter
import dialog.ProgressDialogFragment
import jp.co.dorsazo.KEW3127.KEWSmart3127Activity
import jp.co.dorsazo.KEW3127.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import device.le.LEDevice
import permission.PermissionHelper
import permission.PermissionListener
import app.ringbuffer.RecordRingBuffer

/**
 * The views are looked up in init, so the activity's layout must already contain tb_start,
 * tb_stop, b_device and b_search when this is constructed. recordBuffer may be null, in which case
 * connect skips the reset.
 */
class DeviceManager(
    private val activity: KEWSmart3127Activity,
    private val recordBuffer: RecordRingBuffer?
) : ScanListener, PermissionListener, DefaultLifecycleObserver, AdapterView.OnItemSelectedListener, LifecycleObserver {


    private var bluetoothHelper: PermissionHelper = PermissionHelper(activity)
    /**
     * Reassigned in init to an instance that has this class registered as its listener.
     */
    private var scanner: DeviceScanner = DeviceScanner(activity, activity.getString(R.string.DeviceName))
    private val deviceAdapter: DeviceAdapter      // 表示させるデバイスのリスト
    /**
     * The same string is handed to the scanner and the adapter, and onDeviceFound drops any device
     * whose name does not contain it.
     */
    private var deviceNameFilter: String = activity.getString(R.string.DeviceName)
    private val layoutInflater: LayoutInflater

    // 各ボタン
    private val startButton: ImageButton
    private val stopButton: ImageButton
    private val deviceSpinner: Spinner
    private val searchButton: ImageButton

    // The state collector of the current session; a new session's collector replaces it.
    private var statusJob: Job? = null

    /*
     * 起動時の処理
     */
    init {

        deviceAdapter = DeviceAdapter(activity, deviceNameFilter)

        // データ供給デバイス探索
        scanner = DeviceScanner(activity, deviceNameFilter)
            .also { it.setListener(this) }

        // Bluetoothのチェック
        bluetoothHelper = PermissionHelper(activity)
            .also {
                // These four requests set what isEnabled, hasAllPermissions, requestEnable and
                // request cover in checkBluetoothReady and onResume.
                it.setRequestEnable(true)
                it.setRequestScan(true)
                it.setRequestConnect(true)
                it.setRequestLocation(true)
                it.setListener(this)
            }

        // スキャン用ダイアログ
        scanDialog = ProgressDialogFragment.newInstance(activity.getString(R.string.bt_detecting)) {
            // The lambda given to the dialog stops the scan, which also dismisses the dialog.
            stopScan()
        }.also {
            // Lets the user back out of the scanning dialog.
            it.isCancelable = true
        }

        // 各種コントロールを初期化
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // START
        startButton = activity.findViewById<ImageButton>(R.id.tb_start).also {
            // 起動直後はボタンを押せないようにする
            it.isEnabled = false
            // 起動直後はスタートボタンを表示する
            it.visibility = View.VISIBLE
            // クリック時リスナー登録
            it.setOnClickListener {
                // 通信開始
                startConnection()
            }
        }

        // STOP
        stopButton = activity.findViewById<ImageButton>(R.id.tb_stop).also {
            // 起動直後はボタンを押せないようにする
            it.isEnabled = false
            // 起動直後はストップボタンを非表示にする
            it.visibility = View.GONE
            // クリック時リスナー登録
            it.setOnClickListener {
                // 切断
                disconnectDevice()
            }
        }

        // デバイス選択リスト
        deviceSpinner = activity.findViewById<Spinner>(R.id.b_device).also {
            it.adapter = deviceAdapter
            // 選択設定
            it.isEnabled = true
            it.onItemSelectedListener = this
        }

        // リセット
        searchButton = activity.findViewById<ImageButton>(R.id.b_search).also {
            // 選択設定
            it.isEnabled = true
            it.visibility = View.VISIBLE
            // クリック時リスナー登録
            it.setOnClickListener {
                // スキャンリトライ
                restartScan()
            }
        }

        // 接続 Holder のライフサイクルを設定
        activity.lifecycle.addObserver(this)

        // 接続 Holder からコール
        connectionHolder.session().observe(activity) { session ->
            statusJob?.cancel()
            // The previous collector is cancelled first, so only the current session's states
            // reach emitStatus. Because it is launched in lifecycleScope, collection also ends
            // with the activity.
            statusJob = activity.lifecycleScope.launch {
                // 接続状態を取得する
                session.getStateFlow().collect { status ->
                    emitStatus(status)
                }
            }
        }
    }

    /**
     * ステータスを受信する
     */
    private fun CoroutineScope.emitStatus(status: Int) {
        Log.d(this.javaClass.simpleName, "Status collect : $status")
        // Value 1 and any other value fall into the empty branch. For example, a session reporting
        // 0, 1, 2 shows the disconnected state, then nothing, then the connected state.
        when (status) {
            0 -> showDisconnected()      // Disconnected
            2 -> showConnected()         // Connected
            // Because the state is 3 rather than 2, the disconnecting call launched here skips
            // waiting for Proc and disconnects the session directly.
            3 -> disconnectDevice()      // Disconnecting
            else -> {}
        }
    }

    /**
     * Bluetooth の準備ができているか
     * @return true:準備できている　false:準備できていない
     */
    private fun checkBluetoothReady() : Boolean {

        // Bluetoothが有効か
        if (!bluetoothHelper.isEnabled()) {
            // Returns after the request without retrying, so the user has to press the button
            // again once Bluetooth is on.
            bluetoothHelper.requestEnable()
            return false
        }
        // 必要なパーミッションを持っているか
        if (!bluetoothHelper.hasAllPermissions()) {
            // Requesting permissions also returns false, and the caller does nothing further on
            // this press.
            bluetoothHelper.request()
            return false
        }
        return true
    }

    /**
     * 通信開始
     */
    private fun startConnection() {
        // Bluetoothの準備が整っているか
        if (checkBluetoothReady()) {
            connect()
        }
    }

    /**
     * 選択されたデバイスに接続する
     */
    private fun connect() {
        // 各種コントロールを無効にする
        startButton.isEnabled = false
        // These controls stay disabled until a state of 0 reaches showDisconnected, which
        // re-enables them.
        searchButton.isEnabled = false
        deviceSpinner.isEnabled = false

        // 接続開始
        val started = connectionHolder.session().value?.connect() == true
        // The buffer is reset on every attempt, whether or not connect() succeeded.
        recordBuffer?.reset()

        // 接続されていなければスキャンを停止する
        val session = connectionHolder.session().value
        // The scan is stopped only when a session exists and connect() did not report success.
        if (session != null && !started) {
            stopScan()
        }
    }

    /**
     * 接続中の状態を表示する
     */
    private fun showConnected() {
        // Returns early if the session was cleared before this state arrived. The snackbar below
        // also requires getDevice() to be non-null.
        if (null == connectionHolder.session().value) return

        // 切断ボタンを表示する
        stopButton.visibility = View.VISIBLE
        startButton.visibility = View.GONE
        // 切断ボタンを有効にする
        stopButton.isEnabled = true

        // realTimeStart runs on the Default dispatcher rather than the main thread.
        activity.launch(Dispatchers.Default) {
            // RealTime 再生
            realTimeStart()
        }

        // 接続状態表示
        activity.showSnackbarText(activity.getString(
            R.string.bt_connected,
            deviceAdapter.getDeviceName(connectionHolder.session().value!!.getDevice()!!)),
            null
        ) {
            onConnectedInfoClick(it)
        }
    }

    /**
     * 接続中の状態からアクセス出来る機能
     */
    private fun onConnectedInfoClick(view: View) {

    }

    /**
     * 再スキャン
     */
    private fun restartScan() {
        // Bluetoothの準備が整っているか
        if (checkBluetoothReady()) {
            // 再スキャン

            // 各種ボタンを無効にする
            startButton.isEnabled = false
            // Both buttons stay disabled until a device is selected again through onItemSelected.
            stopButton.isEnabled = false

            // スキャン中デバイス切断
            val session = connectionHolder.session().value
            // Rescanning drops any current connection, but the session object stays in the holder.
            session?.disconnect()

            // ボタンを初期化
            startButton.visibility = View.VISIBLE
            // Next the adapter is emptied before scanning, so the spinner only lists devices found
            // in this scan.
            stopButton.visibility = View.GONE

            // スピナーをクリア
            deviceAdapter.clear()
            // スキャン開始
            scanner.start()
            // スキャン中ダイアログを表示
            scanDialog.show(activity.supportFragmentManager, "TAG")
        }
    }

    /**
     * デバイス切断
     */
    private fun disconnectDevice() {
        val session = connectionHolder.session().value
        // Disconnecting is launched in lifecycleScope because it may suspend while waiting for
        // Proc to finish.
        if (session != null) {
            // 切断
            activity.lifecycleScope.launch {
                // 切断処理
                disconnecting(session)
            }
        }
    }

    /**
     * 切断完了後に呼び出される処理
     * 切断状態に遷移したことを表示する
     */
    private fun showDisconnected() {
        // スタートボタンを有効にする
        startButton.visibility = View.VISIBLE
        // This re-enables the controls that connect disabled.
        startButton.isEnabled = true
        // ストップボタンを非表示にする
        stopButton.visibility = View.GONE
        // リストを検索ボタンを有効にする
        searchButton.isEnabled = true
        deviceSpinner.isEnabled = true

        // 切断状態表示
        activity.showSnackbarRes(
            R.string.bt_disconnect,
            null
        ) {
            onDisconnectClick(it)
        }
    }

    /**
     * 切断完了の状態からアクセス出来る機能
     */
    private fun onDisconnectClick(view: View) {

    }

    /**
     * 終了処理
     */
    fun release() {
        // The scanner is stopped before it is closed. The session is then disconnected directly,
        // without the Proc wait in disconnecting.
        scanner.stop()
        scanner.close()
        connectionHolder.session().value?.disconnect()
    }

    /**
     * DeviceScanner ステータス監視用
     */
    override fun onScannerClosed(mgr: BluetoothScanner) {
        // Stops the scanner and dismisses the dialog so the dialog does not remain on screen after
        // the scanner closes.
        mgr.stop()
        scanDialog.dismiss()
    }


    /**
     * 検索したデバイスの監視用
     */
    @SuppressLint("MissingPermission")
    override fun onDeviceFound(device: BluetoothDevice) {
        // This is a substring match, so a name that contains the filter anywhere is accepted.
        if (!device.name.contains(deviceNameFilter)) {
            return
        }

        // A negative position means the device is not yet listed, so repeated results for the same
        // device add it only once.
        if (deviceAdapter.getPosition(device) < 0) {
            Log.d(DeviceManager::class.java.simpleName, device.name)
            deviceAdapter.add(device)
        }
    }


    /**
     * デバイス選択後の処理
     */
    @SuppressLint("MissingPermission")
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

        // 接続中なら何もしない
        if (null != connectionHolder.session().value &&
            connectionHolder.session().value!!.getStateFlow().value != 0) {
            // Any nonzero state keeps the current session, so a new selection cannot replace a
            // session that is still active.
            return
        }

        // 選択されたデバイスのセッションを作成
        deviceAdapter.getItem(pos)?.let { dev ->
            when(dev.type) {
                // Classic devices get an SPPDevice, while LE and dual-mode devices get an
                // LEDevice. For any other type the previous session is kept, but the buttons below
                // are still enabled.
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> {
                    // Setting the holder's value notifies the observer in init, which starts
                    // collecting the new session's states.
                    connectionHolder.session().value =
                        SPPDevice(activity, dev.name, dev.address)
                }
                // BLE
                BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.DEVICE_TYPE_DUAL -> {
                    connectionHolder.session().value =
                        LEDevice(activity, dev.name, dev.address)
                }
                else -> {}
            }
        }

        // 選択設定
        startButton.isEnabled = true
        // Both buttons become enabled once any entry is selected.
        stopButton.isEnabled = true
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * スキャンを停止する
     */
    private fun stopScan() {
        // スキャン終了
        if (bluetoothHelper.hasAllPermissions()) {
            // Scanning is stopped only when permissions are held. The dialog is dismissed in
            // either case.
            scanner.stop()
        }
        // スキャンダイアログを消す
        scanDialog.dismiss()
    }

    /**
     * パーミッション許可/不許可時のリスナー
     */
    override fun onShowRationale(permission: String, granted: Boolean) {
    }
    override fun onPermissionResult(permission: String, granted: Boolean): Boolean {
        // When the permission is not granted, Bluetooth enable is requested again and true is
        // returned to mark the denial as handled.
        if (!granted) {
            bluetoothHelper.requestEnable()
            return true
        }
        return false
    }

    /**
     * アクティビティのライフサイクル関連
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    // アプリ動作停止
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // スキャンだけ停止する。接続状態は継続
        if (bluetoothHelper.hasAllPermissions()) {
            // Only scanning is stopped here; an open connection continues while the activity is
            // stopped.
            scanner.stop()
        }
    }

    // アプリ再開
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // Bluetoothの準備が試われているか
        if (!bluetoothHelper.isEnabled()) {
            // Enabling Bluetooth is requested first, and permissions only once Bluetooth is on, so
            // at most one request is made per resume.
            bluetoothHelper.requestEnable()
            return
        } else if (!bluetoothHelper.hasAllPermissions()) {
            bluetoothHelper.request()
            return
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /**
     * RealTime再生
     */
    private suspend fun CoroutineScope.realTimeStart() {

        // 動作中でないなら、再生開始
        if (Proc.State.None != Proc.getState() &&
            Proc.State.Finish != Proc.getState()) {
            // RealTime is issued only when Proc is in None or Finish. For example, if its state is
            // Runnning, this logs "failed" and returns without starting.
            Log.d(this.javaClass.simpleName, "RealTime - failed")
            return
        }

        Log.d(this.javaClass.simpleName, "RealTime - Start")
        // RealTime Start発行
        Proc.RealTime()
    }


    /**
     * 切断処理
     */
    private suspend fun disconnecting(session: BluetoothPeerSession) {

        // Any state other than 2, including 3 from emitStatus, disconnects at once without
        // touching Proc.
        if (2 != session.getStateFlow().value) {
            // 接続中でないなら切断
            session.disconnect()
            return
        }

        // Processが停止する

        // 再生中なら、再生停止発行
        if (Proc.State.Runnning == Proc.getState()) {
            // RealTime 停止
            Proc.setStateFinishing()
        }

        // 処理が終了するのを待つ
        while (Proc.getState() != Proc.State.Finish) {
            // Checks Proc every 100 ms until it reports Finish. The sleep runs on the Default
            // dispatcher, so lifecycleScope's main thread is not blocked while waiting.
            withContext(Dispatchers.Default) {
                // 終了を待つ
                Thread.sleep(100L)
            }
        }

        // アダプタ切断
        session.disconnect()
    }

    /**
     * State kept here is shared by every instance. Each instance's init reassigns scanDialog, so
     * the dialog that was created last is the one shown and dismissed.
     */
    companion object {
        // Bluetooth接続機器情報
        private val connectionHolder = ConnectionHolder()

        // Scan Dialog
        private var scanDialog: ProgressDialogFragment = ProgressDialogFragment()

        /**
         * Returns the same holder whose session this class sets on selection and observes for
         * state.
         */
        fun getHolder(): ConnectionHolder {
            return connectionHolder
        }
    }
}
