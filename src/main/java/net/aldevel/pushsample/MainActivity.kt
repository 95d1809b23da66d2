/*
 * Builds a one-screen control panel in code and drives a PushRuntime through named commands:
 * configure, start, stop, clear and export. Registration and unregistration call the management
 * server on plain threads and post errors back with runOnUiThread. After a command finishes,
 * refresh asks for an export and rebuilds the status text from the stored config, the connection
 * state, the event counter and the last ten events of the current profile and topic.
 */
package net.aldevel.pushsample

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class MainActivity:Activity(){
 private lateinit var rt:PushRuntime
 private lateinit var status:TextView
 override fun onCreate(savedInstanceState:Bundle?){
  // rt must be set before any view is built, because the field defaults and the first refresh read
  // it.
  super.onCreate(savedInstanceState); rt=runtime()
  val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(24,24,24,24)}
  val scroll=ScrollView(this).apply{addView(root)};setContentView(scroll)
  root.addView(TextView(this).apply{text=getString(R.string.app_name);textSize=25f})
  // Prefills the address from an existing registration, or leaves it empty.
  val cfg=rt.config(); val manager=field(root,"관리 서버 주소 (http://IP:8100)",cfg?.managementUrl?:"")
  val token=field(root,"관리 화면에서 발급한 장치 등록 코드"); val name=field(root,"기기 이름",Build.MODEL)
  button(root,"장치 등록"){val url=manager.text.toString().trim().trimEnd('/');val code=token.text.toString().trim();val deviceName=name.text.toString().trim();if(rt.config()!=null){status.text="기존 등록을 먼저 해제하세요.";return@button};status.text="장치 등록 중…"
   // The management address must be a bare origin without path, credentials, query or fragment.
   Thread{try{val origin=url.toHttpUrl();require(origin.encodedPath=="/" && origin.username.isEmpty() && origin.password.isEmpty() && origin.query==null && origin.fragment==null)
    // profileId is new on each registration and refresh filters events by it, so a re-registered
    // device starts with an empty list.
    val r=ManagementClient.post("$url/v1/register",null,JSONObject().put("enrollmentToken",code).put("name",deviceName));val values=mapOf("serverUrl" to r.getString("serverUrl"),"topic" to r.getString("topic"),"profileId" to UUID.randomUUID().toString(),"token" to r.getString("token"),"managementUrl" to url,"deviceId" to r.getString("deviceId"),"deviceKey" to r.getString("deviceKey"))
    rt.command("configure",values){runOnUiThread{token.text.clear();refresh()}}
   }catch(e:Exception){runOnUiThread{status.text="등록 실패: "+e.message}}}.start()}
  button(root,"수신 시작"){permission();rt.command("start"){refresh()}}; button(root,"수신 중지"){rt.command("stop"){refresh()}}
  button(root,"알림 권한 요청"){permission()}; button(root,"배터리 최적화 예외 요청"){startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+packageName)))}
  // Local settings are cleared only after the server DELETE succeeds, so a failed request keeps
  // the registration for a retry.
  button(root,"장치 등록 해제"){val c=rt.config()?:return@button;Thread{try{ManagementClient.request("${c.managementUrl}/v1/devices/${c.deviceId}","DELETE",c.deviceKey,JSONObject());rt.command("clear"){refresh()}}catch(e:Exception){runOnUiThread{status.text="등록 해제 실패: "+e.message}}}.start()}
  // status is created after the buttons but before the first refresh, whose callback writes to it.
  button(root,"상태 새로고침"){refresh()}; status=TextView(this).apply{textSize=15f}; root.addView(status); refresh()}
 private fun field(root:LinearLayout,hintText:String,value:String="")=EditText(this).apply{hint=hintText;setText(value);setSingleLine();root.addView(this)}
 private fun button(root:LinearLayout,label:String,action:()->Unit)=Button(this).apply{text=label;setOnClickListener{action()};root.addView(this)}
 /**
  * Only Android 13 and later need the runtime notification permission; on earlier versions this
  * returns without asking.
  */
 private fun permission(){if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),1)}
 /**
  * Rereads the state on return, for instance from the battery settings screen.
  */
 override fun onResume(){super.onResume(); if(::rt.isInitialized)refresh()}
 // Lists the ten most recent events, newest first.
 private fun refresh(){rt.command("export"){val c=rt.config();val snap=rt.export();val out=if(c==null)"장치 등록이 필요합니다." else buildString{append("장치: ${c.deviceId}\n서버: ${c.serverUrl}\n상태: ${snap.getJSONObject("connection").getString("state")}\n");append("수신 저장: ${snap.getJSONObject("counters").getLong("event")}건\n");append("등록 해제·절전 시 수신이 중단될 수 있습니다.\n최근 알림\n");val events=rt.db.events(c.profileId,c.topic);for(i in events.length()-1 downTo maxOf(0,events.length()-10)){val r=events.getJSONObject(i);val e=r.getJSONObject("envelope");append("${e.getString("title")} (${r.getString("state")})\n${e.getString("body")}\n\n")}};runOnUiThread{if(!isDestroyed)status.text=out}}}
}
