/*
 * Keeps an alarm running for unacknowledged alerts and runs one background worker per account that
 * has alarmed alerts or queued actions. onCreate goes foreground, registers the instance with
 * AttentionAlarm and starts a once-per-second reconcile loop on the shared playback handler, and
 * requestReconcile adds extra passes there. Each reconcile pass reads account data, then decides
 * whether to stop. Otherwise it keeps the wake lock, audio, status and notification up to date and
 * starts or cancels workers. Workers run on the IO dispatcher, flushing pending actions and
 * refreshing alarmed alerts until cancelled, logged out or disabled.
 */
package com.brinenia.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

class AttentionService: Service(){
    /**
     * Set once the service asks to stop or is destroyed. It makes reconcile a no-op, and only
     * onStartCommand clears it again.
     */
    @Volatile internal var stopping=false
        private set
    /**
     * Stays 0 until the first onStartCommand, so a pass before that never calls stopSelf.
     */
    @Volatile private var lastStartId=0
    private lateinit var audio: AlarmAudio
    private val handler=AttentionAlarm.playbackHandler
    /**
     * The SupervisorJob keeps one failing worker from cancelling the reconcile loop or the other
     * workers.
     */
    private val scope=CoroutineScope(SupervisorJob()+handler.asCoroutineDispatcher("BrineniaAlarm"))
    private val reconcileQueued=AtomicBoolean(false)
    /**
     * Maps an account id to the token it held when its worker launched, paired with that worker's
     * job. It is read and changed only during reconcile passes on the handler thread.
     */
    private val workers=mutableMapOf<String,Pair<String?,Job>>()
    private var wake: PowerManager.WakeLock?=null
    /**
     * These hold the summary key of the last posted notice and when it was posted, so reconcile
     * can skip identical reposts.
     */
    private var noticeKey="";private var lastNoticeAt=0L
    override fun onBind(intent: Intent?)=null
    override fun onCreate(){
        super.onCreate(); AttentionAlarm.channels(this)
        // Goes foreground at once with the idle notice, before any data is read.
        startForeground(ATTENTION_ID,notice(emptyList(),0))
        AttentionAlarm.service=this; audio=AlarmAudio(this,handler)
        scope.launch{while(isActive){reconcile(); delay(1000)}}
    }
    override fun onStartCommand(intent: Intent?,flags:Int,startId:Int):Int{
        lastStartId=startId; stopping=false
        AttentionAlarm.service=this; requestReconcile(); return START_STICKY
    }
    internal fun requestReconcile(){
        // Many requests arriving before the posted pass runs collapse into a single pass.
        if(!reconcileQueued.compareAndSet(false,true))return
        handler.post{
            // The flag is cleared before reconciling, so a request made during the pass queues
            // another one.
            reconcileQueued.set(false)
            if(scope.isActive)reconcile()
        }
    }
    private fun reconcile(){
        if(stopping)return
        val data=Accounts(this).data()
        val permissions=mutableMapOf<String,Boolean>()
        // Permission is looked up once per channel per pass and reused for the other targets.
        fun allowed(channelId:String)=permissions.getOrPut(channelId){Notices.permitted(this,channelId)}
        val items=attentionTargets(data).filter{allowed(it.channel)}
        // Paused targets count here but not in items. A snoozed alert therefore keeps the service,
        // wake lock and workers alive without sounding.
        val alarmItems=attentionTargets(data,includePaused=true).filter{allowed(it.channel)}
        val queued=pendingActionCount(data)
        val nm=getSystemService(NotificationManager::class.java)
        // A missing channel is treated as high importance, so only a channel explicitly set to
        // none disables the alarm.
        val notificationsEnabled=nm.areNotificationsEnabled()&&
            (nm.getNotificationChannel(ATTENTION_CHANNEL)?.importance?:NotificationManager.IMPORTANCE_HIGH)!=NotificationManager.IMPORTANCE_NONE
        // With nothing alarmed and nothing queued, everything is silenced and the service stops
        // for the latest start id.
        if(alarmItems.isEmpty()&&queued==0){audio.stop();releaseWake();if(lastStartId!=0){stopping=true;stopSelf(lastStartId)};return}
        if(alarmItems.isNotEmpty()){
            val lock=wake?:(getSystemService(PowerManager::class.java).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,"Brinenia:AttentionUntilACK"
            ).apply{setReferenceCounted(false)}.also{wake=it})
            // The lock is not reference counted, so each pass re-arms a fresh 2-minute timeout
            // instead of stacking holds.
            lock.acquire(120000)
        }else releaseWake()
        // A null channel stops sound when no unpaused target exists or notifications are off.
        audio.update(items.firstOrNull()?.takeIf{notificationsEnabled}?.channel,
            data.optBoolean("attention_vibration",true))
        // Bails out if the service began stopping or the scope was cancelled while audio was
        // updating.
        if(stopping||!scope.isActive)return
        AttentionAlarm.status.value=AttentionStatus(true,audio.playing,audio.vibrating,
            items.size,queued,if(notificationsEnabled)audio.message
            else "Тревога запрещена в настройках уведомлений Android")
        val key=items.joinToString{"${it.accountId}/${it.alertId}/${it.title}"}+":$queued:${alarmItems.size}"
        // The notice is reposted when the summary changes, or every 30 s regardless. For example,
        // a queued count going from 1 to 0 reposts immediately.
        if(key!=noticeKey||SystemClock.elapsedRealtime()-lastNoticeAt>=30_000){
            nm.notify(ATTENTION_ID,notice(items,queued))
            noticeKey=key; lastNoticeAt=SystemClock.elapsedRealtime()
        }
        // Accounts with alarmed alerts or queued actions each get one worker
        val ids=(alarmItems.map{it.accountId}+Accounts(this).ids().filter{
            Store(this,it).data().optJSONObject("pending_actions")?.let{actions->actions.length()>0}==true
        }).toSet()
        // A worker is cancelled if its account left the set, logged out, was disabled or changed
        // token since launch.
        for(accountId in workers.keys.toList()){
            val store=Store(this,accountId)
            if(accountId in ids&&store.loggedIn()&&store.boolean("enabled")&&
                store.string("token")==workers[accountId]?.first)continue
            workers.remove(accountId)?.second?.cancel()
        }
        for(accountId in ids){
            val store=Store(this,accountId)
            if(!store.loggedIn()||!store.boolean("enabled"))continue
            // A finished or cancelled worker is replaced, but a running one is left alone.
            if(workers[accountId]?.second?.isActive==true)continue
            workers[accountId]=store.string("token") to scope.launch(Dispatchers.IO){
                // Flush queued actions and re-check alarmed alerts at most every 15 s
                var lastRefresh=0L
                while(isActive&&store.loggedIn()&&store.boolean("enabled")){
                    try{
                        PendingActions.flush(this@AttentionService,accountId)
                        if(SystemClock.elapsedRealtime()-lastRefresh>=15_000){
                            val targets=attentionTargets(Accounts(this@AttentionService).data(),includePaused=true)
                                .filter{it.accountId==accountId}
                            if(targets.isNotEmpty()){
                                val api=Api(this@AttentionService,accountId)
                                val active=api.list("/alerts?limit=500").associateBy{it.getString("id")}
                                for(target in targets){
                                    // Alerts missing from the list of up to 500 are fetched
                                    // individually. A 404 drops the alert locally and moves on to
                                    // the next target.
                                    val alert=active[target.alertId]?:try{
                                        api.obj("/alerts/${target.alertId}").getJSONObject("alert")
                                    }catch(error:ApiException){
                                        if(error.status!=404)throw error
                                        AttentionAlarm.forget(this@AttentionService,accountId,target.alertId)
                                        continue
                                    }
                                    DeliveryProcessor.applyAction(this@AttentionService,accountId,alert)
                                }
                            }
                            lastRefresh=SystemClock.elapsedRealtime()
                        }
                    }catch(error:CancellationException){
                        throw error
                    }catch(error:ApiException){
                        // An auth rejection clears the token and disables the account. It then
                        // notifies listeners, triggers a refresh and ends this worker.
                        if(error.status==401||error.status==403){
                            store.update{remove("token");put("enabled",false)}
                            Accounts(this@AttentionService).changed()
                            AttentionAlarm.refresh(this@AttentionService)
                            return@launch
                        }
                    }catch(_:Exception){ }
                    delay(2000)
                }
            }
        }
    }
    private fun notice(items:List<AttentionTarget>,queued:Int): Notification {
        val first=items.firstOrNull()
        // Without a first item, the text explains whether actions are queued or only a snooze
        // timer remains.
        val title=first?.title?:if(queued>0)"Сохранено на телефоне: $queued. Повторим при восстановлении связи."
        else "Тревога возобновится после окончания отсрочки"
        val line=first?.company?:if(queued>0)"Ожидается подтверждение сервера" else "Локальный таймер активен"
        val open=Notices.openIntent(this,first?.alertId?:"",first?.accountId?:"")
        val builder=NotificationCompat.Builder(this,ATTENTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(if(first!=null)"Тревога до ACK · ${items.size}" else
                if(queued>0)"Brinenia · действия ожидают отправки" else "Brinenia · тревога отложена")
            .setContentText(title).setSubText(line).setContentIntent(open).setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(first==null)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setPublicVersion(NotificationCompat.Builder(this,ATTENTION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Brinenia")
                .setContentText("Требуется подтверждение инженера").build())
        if (first!=null) listOf("ack" to "ACK","snooze" to "На 15 минут").forEach{(action,label)->
            val intent=Intent(this,ActionReceiver::class.java).setAction(action).setData(Uri.parse(
                "brinenia://action/${first.accountId}/${first.alertId}/$action")).putExtra("account_id",
                first.accountId).putExtra("alert_id",first.alertId)
            // The request code hashes account, alert and action, so each action button gets its
            // own PendingIntent instead of overwriting another.
            builder.addAction(0,label,PendingIntent.getBroadcast(this,
                (first.accountId+first.alertId+action).hashCode(),
                intent,PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return builder.build()
    }
    private fun releaseWake(){wake?.let{if(it.isHeld)it.release()};wake=null}
    /**
     * Clears the global registration only if it still points at this instance, so a newer service
     * is left untouched.
     */
    override fun onDestroy(){stopping=true;scope.cancel();if(AttentionAlarm.service===this){AttentionAlarm.service=null;
        AttentionAlarm.status.value=AttentionStatus()}
        // Runs on the playback thread after pending passes. The status is reset only if no new
        // service registered in the meantime.
        handler.post{audio.stop();releaseWake();if(AttentionAlarm.service==null)AttentionAlarm.status.value=AttentionStatus()}
        super.onDestroy()}
}
