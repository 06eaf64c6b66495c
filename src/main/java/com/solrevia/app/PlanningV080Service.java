/*
 * Runs planning actions for personal finances (budgets, goals, projects, classification rules,
 * captured transactions and per-transaction tags and splits) against a remote MariaDB/MySQL
 * database, with one background thread per start request. onStartCommand reads an action name, a
 * JSON connection config and a JSON payload from the Intent and passes them to run. run opens a
 * connection, creates any missing tables and columns, hands off to one handler and, after each
 * write action, adds an audit row. The reply goes back as a JSON string through the caller's
 * ResultReceiver. A shared flag lets only one of the worker result or the 30-second timeout result
 * be delivered.
 */
package com.solrevia.app;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mariadb.jdbc.MariaDbConnection;
import org.mariadb.jdbc.UrlParser;

/**
 * Works only as a started service: all input arrives through Intent extras and all output leaves
 * through the ResultReceiver, so no binding is offered.
 */
public class PlanningV080Service extends Service {
    /**
     * Intent extra keys: the action name, the connection config as a JSON string, the action
     * payload as a JSON string, and the ResultReceiver that gets the reply.
     */
    public static final String EXTRA_ACTION="planning080_action", EXTRA_CONFIG="planning080_config", EXTRA_PAYLOAD="planning080_payload", EXTRA_RECEIVER="planning080_receiver";
    /**
     * The action names run accepts; any other value ends in an IllegalArgumentException, which the
     * worker turns into a failure reply.
     */
    public static final String ACTION_OVERVIEW="overview", ACTION_BUDGET_SAVE="budget_save", ACTION_GOAL_SAVE="goal_save", ACTION_GOAL_CONTRIBUTE="goal_contribute", ACTION_PROJECT_SAVE="project_save", ACTION_RULE_SAVE="rule_save", ACTION_NOTIFICATION_CONFIRM="notification_confirm", ACTION_EXTRAS_GET="extras_get", ACTION_EXTRAS_SAVE="extras_save";
    /**
     * TIMEOUT is the watchdog delay in milliseconds, and CODE_RESULT is the result code on every
     * send. The main-thread Handler runs the watchdog and the delayed process kill.
     */
    private static final long TIMEOUT=30000L; private static final int CODE_RESULT=2; private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Each start gets its own worker thread, timeout watchdog and once flag, so concurrent
     * requests only share the main Handler and the process.
     */
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A null Intent carries no action or receiver, so the start is dropped at once and not
        // rescheduled.
        if(intent==null){stopSelf(startId);return START_NOT_STICKY;}
        // The once flag is shared by the worker and the timeout Runnable. Whichever calls
        // compareAndSet first sends the only reply, and the other's send is skipped.
        final String action=intent.getStringExtra(EXTRA_ACTION), cfg=intent.getStringExtra(EXTRA_CONFIG), payload=intent.getStringExtra(EXTRA_PAYLOAD); final ResultReceiver rr=intent.getParcelableExtra(EXTRA_RECEIVER); final AtomicBoolean once=new AtomicBoolean(false);
        // On timeout: report failure once, then kill the process so the stuck worker thread dies with it
        final Runnable done=()->{if(once.compareAndSet(false,true)){send(rr,fail(action,"A operação excedeu 30 segundos."));}stopSelf(startId);main.postDelayed(()->android.os.Process.killProcess(android.os.Process.myPid()),250);};
        // The watchdog is armed before the worker starts, so even a worker that hangs while
        // opening the connection is covered.
        main.postDelayed(done,TIMEOUT);
        // Missing config or payload strings parse as empty objects, so open fails with its own
        // message rather than a null error. Any Throwable, errors included, becomes a failure
        // reply built from clean(t). On success the watchdog is removed before the reply is sent,
        // so the process is not killed after a normal finish.
        Runnable task=()->{JSONObject out;try{out=run(new JSONObject(cfg==null?"{}":cfg),action,new JSONObject(payload==null?"{}":payload));}catch(Throwable t){out=fail(action,clean(t));}if(once.compareAndSet(false,true)){main.removeCallbacks(done);send(rr,out);stopSelf(startId);}};
        // The daemon flag keeps this thread from holding the process alive, and START_NOT_STICKY
        // keeps Android from restarting the service with a null Intent after the kill.
        Thread th=new Thread(task,"SolreVia-Planning080"); th.setDaemon(true); th.start(); return START_NOT_STICKY;
    }
    /**
     * Binding is not supported; returning null rejects bind requests.
     */
    @Override public IBinder onBind(Intent i){return null;}
    /**
     * Steps per call: validate the prefix, open a connection that try-with-resources closes, run
     * ensureSchema, then hand off by action. ensureSchema runs every time, so every handler can
     * rely on the tables and the added transaction columns. Write actions log the full payload to
     * audit_log only after the handler returns; a handler that throws writes no audit row. The two
     * read actions add "action" and "ok" to their own result object rather than using the ok
     * envelope.
     */
    private JSONObject run(JSONObject cfg,String action,JSONObject p)throws Exception{String prefix=prefix(cfg); try(Connection c=open(cfg)){ensureSchema(c,prefix);if(ACTION_OVERVIEW.equals(action))return overview(c,prefix,p).put("action",action).put("ok",true);if(ACTION_BUDGET_SAVE.equals(action)){budgetSave(c,prefix,p);audit(c,prefix,"budget_save","budget",p);return ok(action,"Orçamento salvo.");}if(ACTION_GOAL_SAVE.equals(action)){goalSave(c,prefix,p);audit(c,prefix,"goal_save","goal",p);return ok(action,"Meta salva.");}if(ACTION_GOAL_CONTRIBUTE.equals(action)){goalContribute(c,prefix,p);audit(c,prefix,"goal_contribute","goal",p);return ok(action,"Meta atualizada.");}if(ACTION_PROJECT_SAVE.equals(action)){projectSave(c,prefix,p);audit(c,prefix,"project_save","project",p);return ok(action,"Projeto salvo.");}if(ACTION_RULE_SAVE.equals(action)){ruleSave(c,prefix,p);audit(c,prefix,"rule_save","classification_rule",p);return ok(action,"Regra salva.");}if(ACTION_NOTIFICATION_CONFIRM.equals(action)){notificationConfirm(c,prefix,p);audit(c,prefix,"notification_confirm","transaction",p);return ok(action,"Transação adicionada.");}if(ACTION_EXTRAS_GET.equals(action))return extrasGet(c,prefix,p).put("action",action).put("ok",true);if(ACTION_EXTRAS_SAVE.equals(action)){extrasSave(c,prefix,p);audit(c,prefix,"extras_save","transaction",p);return ok(action,"Organização salva.");}throw new IllegalArgumentException("Ação de planejamento não permitida.");}}
    /**
     * Reports cover the half-open range [start, end), where end is the 1st of the next month. A
     * budget's spent sums three parts for its category: expense transactions with no splits, the
     * splits of expense transactions, and card purchases. Transactions that have splits count only
     * through their splits, so none is counted twice. Example: limit 500 and spent 460 give
     * percent 92, level "danger", remaining 40. Goal progress is capped at 100; project percent is
     * not, and project spend covers all linked expense transactions with no month limit.
     */
    private JSONObject overview(Connection c,String p,JSONObject in)throws Exception{String month=month(in.optString("month","")),start=month+"-01",end=addMonth(start);JSONObject o=new JSONObject();o.put("month",month);JSONArray b=new JSONArray();String sql="SELECT b.id,b.category_id,c.name,b.limit_amount,COALESCE((SELECT SUM(t.amount) FROM "+p+"transactions t WHERE t.type='expense' AND t.category_id=b.category_id AND t.due_date>=? AND t.due_date<? AND NOT EXISTS (SELECT 1 FROM "+p+"transaction_splits sx WHERE sx.transaction_id=t.id)),0)+COALESCE((SELECT SUM(s.amount) FROM "+p+"transaction_splits s JOIN "+p+"transactions ts ON ts.id=s.transaction_id WHERE ts.type='expense' AND s.category_id=b.category_id AND ts.due_date>=? AND ts.due_date<?),0)+COALESCE((SELECT SUM(cp.amount) FROM "+p+"card_purchases cp WHERE cp.category_id=b.category_id AND cp.due_date>=? AND cp.due_date<?),0) spent FROM "+p+"budgets b JOIN "+p+"categories c ON c.id=b.category_id WHERE b.reference_month=? ORDER BY c.name";try(PreparedStatement ps=c.prepareStatement(sql)){ps.setString(1,start);ps.setString(2,end);ps.setString(3,start);ps.setString(4,end);ps.setString(5,start);ps.setString(6,end);ps.setString(7,start);try(ResultSet r=ps.executeQuery()){while(r.next()){double lim=r.getDouble(4),spent=r.getDouble(5);int pct=lim>0?(int)Math.round(spent/lim*100):0;b.put(new JSONObject().put("id",r.getLong(1)).put("category_id",r.getLong(2)).put("category",r.getString(3)).put("limit_amount",lim).put("spent",spent).put("remaining",Math.max(0,lim-spent)).put("percent",pct).put("level",pct>=100?"over":(pct>=90?"danger":(pct>=70?"warn":"ok"))));}}}o.put("budgets",b);JSONArray g=new JSONArray();try(Statement st=c.createStatement();ResultSet r=st.executeQuery("SELECT id,name,target_amount,current_amount,DATE_FORMAT(target_date,'%Y-%m-%d'),monthly_target,status FROM "+p+"goals WHERE status='active' ORDER BY target_date IS NULL,target_date,id DESC")){while(r.next()){double t=r.getDouble(3),cur=r.getDouble(4);g.put(new JSONObject().put("id",r.getLong(1)).put("name",r.getString(2)).put("target_amount",t).put("current_amount",cur).put("target_date",r.getString(5)).put("monthly_target",r.getDouble(6)).put("status",r.getString(7)).put("progress",t>0?Math.min(100,(int)Math.round(cur/t*100)):0));}}o.put("goals",g);JSONArray pr=new JSONArray();try(Statement st=c.createStatement();ResultSet r=st.executeQuery("SELECT pr.id,pr.name,pr.budget_amount,DATE_FORMAT(pr.start_date,'%Y-%m-%d'),DATE_FORMAT(pr.target_date,'%Y-%m-%d'),pr.status,COALESCE(SUM(CASE WHEN t.type='expense' THEN t.amount ELSE 0 END),0) spent FROM "+p+"projects pr LEFT JOIN "+p+"transactions t ON t.project_id=pr.id WHERE pr.status='active' GROUP BY pr.id ORDER BY pr.id DESC")){while(r.next()){double budget=r.getDouble(3),spent=r.getDouble(7);pr.put(new JSONObject().put("id",r.getLong(1)).put("name",r.getString(2)).put("budget_amount",budget).put("start_date",r.getString(4)).put("target_date",r.getString(5)).put("status",r.getString(6)).put("spent",spent).put("percent",budget>0?(int)Math.round(spent/budget*100):0));}}o.put("projects",pr);JSONArray rules=new JSONArray();try(Statement st=c.createStatement();ResultSet r=st.executeQuery("SELECT r.id,r.match_text,r.txn_type,r.priority,r.active,r.hit_count,r.category_id,r.account_id,COALESCE(c.name,''),COALESCE(ac.name,'') FROM "+p+"classification_rules r LEFT JOIN "+p+"categories c ON c.id=r.category_id LEFT JOIN "+p+"accounts ac ON ac.id=r.account_id ORDER BY r.active DESC,r.priority,r.id DESC")){while(r.next())rules.put(new JSONObject().put("id",r.getLong(1)).put("match_text",r.getString(2)).put("txn_type",r.getString(3)).put("priority",r.getInt(4)).put("active",r.getInt(5)).put("hit_count",r.getInt(6)).put("category_id",r.getObject(7)).put("account_id",r.getObject(8)).put("category",r.getString(9)).put("account",r.getString(10)));}o.put("rules",rules);JSONArray cats=new JSONArray();try(Statement st=c.createStatement();ResultSet r=st.executeQuery("SELECT id,name,kind FROM "+p+"categories WHERE active=1 ORDER BY kind,name")){while(r.next())cats.put(new JSONObject().put("id",r.getLong(1)).put("name",r.getString(2)).put("kind",r.getString(3)));}o.put("categories",cats);JSONArray accounts=new JSONArray();try(Statement st=c.createStatement();ResultSet r=st.executeQuery("SELECT id,name,current_balance FROM "+p+"accounts WHERE active=1 ORDER BY name")){while(r.next())accounts.put(new JSONObject().put("id",r.getLong(1)).put("name",r.getString(2)).put("current_balance",r.getDouble(3)));}o.put("accounts",accounts);JSONArray cal=new JSONArray();String csql="SELECT 'transaction' origin,t.description,t.type,t.amount,DATE_FORMAT(t.due_date,'%Y-%m-%d') due_date,CASE WHEN t.status='paid' THEN 'paid' WHEN t.due_date<CURDATE() THEN 'overdue' ELSE 'pending' END status FROM "+p+"transactions t WHERE ((t.due_date>=? AND t.due_date<?) OR (t.status<>'paid' AND t.due_date<?)) UNION ALL SELECT 'card_invoice',CONCAT('Fatura ',c.name),'expense',ci.amount,DATE_FORMAT(ci.due_date,'%Y-%m-%d'),CASE WHEN ci.status='paid' THEN 'paid' WHEN ci.due_date<CURDATE() THEN 'overdue' ELSE 'pending' END FROM "+p+"card_invoices ci JOIN "+p+"cards c ON c.id=ci.card_id WHERE ((ci.due_date>=? AND ci.due_date<?) OR (ci.status<>'paid' AND ci.due_date<?)) UNION ALL SELECT 'financing',CONCAT('Parcela ',f.name),'expense',fi.amount,DATE_FORMAT(fi.due_date,'%Y-%m-%d'),CASE WHEN fi.status='paid' THEN 'paid' WHEN fi.due_date<CURDATE() THEN 'overdue' ELSE 'pending' END FROM "+p+"financing_installments fi JOIN "+p+"financings f ON f.id=fi.financing_id WHERE ((fi.due_date>=? AND fi.due_date<?) OR (fi.status<>'paid' AND fi.due_date<?)) ORDER BY due_date";try(PreparedStatement ps=c.prepareStatement(csql)){ps.setString(1,start);ps.setString(2,end);ps.setString(3,start);ps.setString(4,start);ps.setString(5,end);ps.setString(6,start);ps.setString(7,start);ps.setString(8,end);ps.setString(9,start);try(ResultSet r=ps.executeQuery()){while(r.next())cal.put(new JSONObject().put("origin",r.getString(1)).put("description",r.getString(2)).put("type",r.getString(3)).put("amount",r.getDouble(4)).put("due_date",r.getString(5)).put("status",r.getString(6)));}}o.put("calendar",cal);return o;}
    /**
     * Category and a positive limit are required; unparseable limit text becomes 0 and is
     * rejected. user_id is always 0, and the upsert is keyed on the unique (user_id, category_id,
     * reference_month) key that ensureSchema creates. Saving the same category and month again
     * replaces the limit and sets updated_at rather than adding a row.
     */
    private void budgetSave(Connection c,String p,JSONObject in)throws Exception{long cat=in.optLong("category_id",0);BigDecimal limit=money(in.opt("limit_amount"));String month=month(in.optString("month",""));if(cat<=0||limit.signum()<=0)throw new IllegalArgumentException("Informe categoria e limite.");try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"budgets(user_id,category_id,reference_month,limit_amount) VALUES(0,?,?,?) ON DUPLICATE KEY UPDATE limit_amount=VALUES(limit_amount),updated_at=NOW()")){ps.setLong(1,cat);ps.setString(2,month+"-01");ps.setBigDecimal(3,limit);ps.executeUpdate();}}
    /**
     * The name is cut to 180 characters to fit the column. target_amount must be positive, while
     * current_amount and monthly_target may be 0. A target_date not in yyyy-MM-dd form is stored
     * as NULL, and status comes from the column default 'active'.
     */
    private void goalSave(Connection c,String p,JSONObject in)throws Exception{String name=trim(in.optString("name",""),180);BigDecimal target=money(in.opt("target_amount")),current=money(in.opt("current_amount")),monthly=money(in.opt("monthly_target"));String date=date(in.optString("target_date",""));if(name.isEmpty()||target.signum()<=0)throw new IllegalArgumentException("Informe nome e valor da meta.");try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"goals(user_id,name,target_amount,current_amount,target_date,monthly_target) VALUES(0,?,?,?,?,?)")){ps.setString(1,name);ps.setBigDecimal(2,target);ps.setBigDecimal(3,current);if(date==null)ps.setNull(4,java.sql.Types.DATE);else ps.setString(4,date);ps.setBigDecimal(5,monthly);ps.executeUpdate();}}
    // status is assigned before current_amount: MySQL applies SET clauses left to right
    private void goalContribute(Connection c,String p,JSONObject in)throws Exception{long id=in.optLong("id",0);BigDecimal amount=money(in.opt("amount"));if(id<=0||amount.signum()<=0)throw new IllegalArgumentException("Informe meta e valor.");try(PreparedStatement ps=c.prepareStatement("UPDATE "+p+"goals SET status=CASE WHEN current_amount+?>=target_amount THEN 'done' ELSE status END,current_amount=LEAST(target_amount,current_amount+?),updated_at=NOW() WHERE id=?")){ps.setBigDecimal(1,amount);ps.setBigDecimal(2,amount);ps.setLong(3,id);ps.executeUpdate();}}
    /**
     * Only the name is required. budget_amount falls back to 0 when missing or unparseable,
     * malformed dates become NULL, notes are cut to 3000 characters, and new projects always start
     * as 'active'.
     */
    private void projectSave(Connection c,String p,JSONObject in)throws Exception{String name=trim(in.optString("name",""),180),start=date(in.optString("start_date","")),to=date(in.optString("target_date","")),notes=trim(in.optString("notes",""),3000);BigDecimal budget=money(in.opt("budget_amount"));if(name.isEmpty())throw new IllegalArgumentException("Informe o nome do projeto.");try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"projects(user_id,name,budget_amount,start_date,target_date,status,notes) VALUES(0,?,?,?,?, 'active',?)")){ps.setString(1,name);ps.setBigDecimal(2,budget);if(start==null)ps.setNull(3,java.sql.Types.DATE);else ps.setString(3,start);if(to==null)ps.setNull(4,java.sql.Types.DATE);else ps.setString(4,to);ps.setString(5,notes);ps.executeUpdate();}}
    /**
     * Priority defaults to 100 and is clamped to 1..999, so 0 becomes 1 and 5000 becomes 999. A
     * category or account id of 0 or below is stored as NULL. txn_type is kept only when it is
     * exactly "income" or "expense"; any other value stores NULL.
     */
    private void ruleSave(Connection c,String p,JSONObject in)throws Exception{String text=trim(in.optString("match_text",""),160),type=in.optString("txn_type","");long cat=in.optLong("category_id",0),acc=in.optLong("account_id",0);int pri=Math.max(1,Math.min(999,in.optInt("priority",100)));if(text.isEmpty())throw new IllegalArgumentException("Informe a palavra ou estabelecimento.");try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"classification_rules(user_id,match_text,category_id,account_id,txn_type,priority,active) VALUES(0,?,?,?,?,?,1)")){ps.setString(1,text);if(cat<=0)ps.setNull(2,java.sql.Types.BIGINT);else ps.setLong(2,cat);if(acc<=0)ps.setNull(3,java.sql.Types.BIGINT);else ps.setLong(3,acc);if("income".equals(type)||"expense".equals(type))ps.setString(4,type);else ps.setNull(4,java.sql.Types.VARCHAR);ps.setInt(5,pri);ps.executeUpdate();}}
    /**
     * Only the exact string "income" gives an income type; anything else, absent included, is
     * stored as an expense. Description and amount are checked before any category lookup, so bad
     * input creates no category. With no category, an "Outros" category of the same kind is looked
     * up or created. The row is stored as already paid, with the same date as due and paid date,
     * source 'notification' and balance_applied 0.
     */
    private void notificationConfirm(Connection c,String p,JSONObject in)throws Exception{String desc=trim(in.optString("description",""),255),type="income".equals(in.optString("type"))?"income":"expense";String date=date(in.optString("date",""));BigDecimal amount=money(in.opt("amount"));long acc=in.optLong("account_id",0),cat=in.optLong("category_id",0);if(date==null)date=today();if(desc.isEmpty()||amount.signum()<=0)throw new IllegalArgumentException("Transação capturada inválida.");if(cat<=0)cat=categoryId(c,p,"Outros",type);try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"transactions(account_id,category_id,type,description,amount,due_date,paid_date,status,source,observations,balance_applied) VALUES(?,?,?,?,?,?,?,'paid','notification',?,0)")){if(acc<=0)ps.setNull(1,java.sql.Types.BIGINT);else ps.setLong(1,acc);ps.setLong(2,cat);ps.setString(3,type);ps.setString(4,desc);ps.setBigDecimal(5,amount);ps.setString(6,date);ps.setString(7,date);ps.setString(8,"Capturado de notificação · "+trim(in.optString("source","Android"),80));ps.executeUpdate();}}
    /**
     * Missing or non-positive ids and unknown transactions both throw, so the caller always gets
     * an error message. A NULL project_id is written as JSONObject.NULL, which keeps the key in
     * the reply. tags_json that does not parse as a JSON array becomes an empty array. Splits are
     * joined to categories, so a split whose category row is gone is left out.
     */
    private JSONObject extrasGet(Connection c,String p,JSONObject in)throws Exception{long id=in.optLong("id",0);if(id<=0)throw new IllegalArgumentException("Lançamento inválido.");JSONObject o=new JSONObject();try(PreparedStatement ps=c.prepareStatement("SELECT project_id,COALESCE(tags_json,'[]') FROM "+p+"transactions WHERE id=?")){ps.setLong(1,id);try(ResultSet r=ps.executeQuery()){if(!r.next())throw new IllegalArgumentException("Lançamento não encontrado.");if(r.getObject(1)==null)o.put("project_id",JSONObject.NULL);else o.put("project_id",r.getLong(1));try{o.put("tags",new JSONArray(r.getString(2)));}catch(Throwable t){o.put("tags",new JSONArray());}}}JSONArray s=new JSONArray();try(PreparedStatement ps=c.prepareStatement("SELECT s.category_id,c.name,s.amount FROM "+p+"transaction_splits s JOIN "+p+"categories c ON c.id=s.category_id WHERE s.transaction_id=? ORDER BY s.id")){ps.setLong(1,id);try(ResultSet r=ps.executeQuery()){while(r.next())s.put(new JSONObject().put("category_id",r.getLong(1)).put("category",r.getString(2)).put("amount",r.getDouble(3)));}}return o.put("splits",s);}
    /**
     * The split total must match the transaction amount within 0.01. For example, amount 100.00
     * accepts splits totalling 100.01 and rejects 100.02. The check is skipped when splits is
     * absent or empty. The update, the delete of all old splits and the reinsert run in one
     * transaction that is rolled back on any failure. Autocommit is always restored because the
     * connection is used again for the audit row. An empty splits array removes every split. Split
     * lines with a non-positive category or amount are left out of the total and skipped on insert.
     */
    private void extrasSave(Connection c,String p,JSONObject in)throws Exception{long id=in.optLong("id",0),project=in.optLong("project_id",0);JSONArray tags=in.optJSONArray("tags"),splits=in.optJSONArray("splits");if(id<=0)throw new IllegalArgumentException("Lançamento inválido.");BigDecimal amount;try(PreparedStatement ps=c.prepareStatement("SELECT amount FROM "+p+"transactions WHERE id=?")){ps.setLong(1,id);try(ResultSet r=ps.executeQuery()){if(!r.next())throw new IllegalArgumentException("Lançamento não encontrado.");amount=r.getBigDecimal(1);}}BigDecimal total=BigDecimal.ZERO;if(splits!=null)for(int i=0;i<splits.length();i++){JSONObject o=splits.optJSONObject(i);if(o==null||o.optLong("category_id",0)<=0)continue;BigDecimal val=money(o.opt("amount"));if(val.signum()>0)total=total.add(val);}if(splits!=null&&splits.length()>0&&total.subtract(amount).abs().compareTo(new BigDecimal("0.01"))>0)throw new IllegalArgumentException("O rateio precisa somar exatamente o valor do lançamento.");c.setAutoCommit(false);try{try(PreparedStatement ps=c.prepareStatement("UPDATE "+p+"transactions SET project_id=?,tags_json=? WHERE id=?")){if(project<=0)ps.setNull(1,java.sql.Types.BIGINT);else ps.setLong(1,project);ps.setString(2,tags==null?"[]":tags.toString());ps.setLong(3,id);ps.executeUpdate();}try(PreparedStatement ps=c.prepareStatement("DELETE FROM "+p+"transaction_splits WHERE transaction_id=?")){ps.setLong(1,id);ps.executeUpdate();}if(splits!=null)for(int i=0;i<splits.length();i++){JSONObject o=splits.optJSONObject(i);if(o==null)continue;long cat=o.optLong("category_id",0);BigDecimal val=money(o.opt("amount"));if(cat<=0||val.signum()<=0)continue;try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"transaction_splits(transaction_id,category_id,amount) VALUES(?,?,?)")){ps.setLong(1,id);ps.setLong(2,cat);ps.setBigDecimal(3,val);ps.executeUpdate();}}c.commit();}catch(Throwable t){try{c.rollback();}catch(Throwable ignored){}throw t;}finally{try{c.setAutoCommit(true);}catch(Throwable ignored){}}}
    /**
     * Every audit row has user_id 0 and no entity_id. details_json stores the whole request
     * payload as sent.
     */
    private void audit(Connection c,String p,String action,String type,JSONObject d)throws Exception{try(PreparedStatement ps=c.prepareStatement("INSERT INTO "+p+"audit_log(user_id,action,entity_type,details_json) VALUES(0,?,?,?)")){ps.setString(1,action);ps.setString(2,type);ps.setString(3,d==null?null:d.toString());ps.executeUpdate();}}
    /**
     * INSERT IGNORE lets the lookup-or-create run on each call without failing when the row can't
     * be inserted. The follow-up SELECT finds the row by name and kind, and returns 0 when none is
     * found.
     */
    private long categoryId(Connection c,String p,String name,String kind)throws Exception{try(PreparedStatement ps=c.prepareStatement("INSERT IGNORE INTO "+p+"categories(name,kind,active) VALUES(?,?,1)")){ps.setString(1,name);ps.setString(2,kind);ps.executeUpdate();}try(PreparedStatement ps=c.prepareStatement("SELECT id FROM "+p+"categories WHERE name=? AND kind=? LIMIT 1")){ps.setString(1,name);ps.setString(2,kind);try(ResultSet r=ps.executeQuery()){return r.next()?r.getLong(1):0;}}}
    /**
     * Every statement uses IF NOT EXISTS, so running this on each request leaves existing tables
     * and data as they are. The budgets unique key backs budgetSave's upsert, and idx_split_tx
     * serves the per-transaction split lookups and deletes.
     */
    private void ensureSchema(Connection c,String p)throws Exception{try(Statement st=c.createStatement()){st.execute("CREATE TABLE IF NOT EXISTS "+p+"budgets (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,category_id BIGINT UNSIGNED NOT NULL,reference_month DATE NOT NULL,limit_amount DECIMAL(14,2) NOT NULL DEFAULT 0,warn_70 TINYINT(1) NOT NULL DEFAULT 1,warn_90 TINYINT(1) NOT NULL DEFAULT 1,warn_100 TINYINT(1) NOT NULL DEFAULT 1,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id),UNIQUE KEY uq_budget_user_cat_month(user_id,category_id,reference_month)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");st.execute("CREATE TABLE IF NOT EXISTS "+p+"goals (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,name VARCHAR(180) NOT NULL,target_amount DECIMAL(14,2) NOT NULL,current_amount DECIMAL(14,2) NOT NULL DEFAULT 0,target_date DATE NULL,monthly_target DECIMAL(14,2) NOT NULL DEFAULT 0,status VARCHAR(20) NOT NULL DEFAULT 'active',created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");st.execute("CREATE TABLE IF NOT EXISTS "+p+"projects (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,name VARCHAR(180) NOT NULL,budget_amount DECIMAL(14,2) NOT NULL DEFAULT 0,start_date DATE NULL,target_date DATE NULL,status VARCHAR(20) NOT NULL DEFAULT 'active',notes TEXT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");st.execute("CREATE TABLE IF NOT EXISTS "+p+"classification_rules (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NOT NULL,match_text VARCHAR(160) NOT NULL,category_id BIGINT UNSIGNED NULL,account_id BIGINT UNSIGNED NULL,txn_type VARCHAR(20) NULL,priority INT NOT NULL DEFAULT 100,active TINYINT(1) NOT NULL DEFAULT 1,hit_count INT NOT NULL DEFAULT 0,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,updated_at DATETIME NULL,PRIMARY KEY(id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");st.execute("CREATE TABLE IF NOT EXISTS "+p+"transaction_splits (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,transaction_id BIGINT UNSIGNED NOT NULL,category_id BIGINT UNSIGNED NOT NULL,amount DECIMAL(14,2) NOT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(id),KEY idx_split_tx(transaction_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");st.execute("CREATE TABLE IF NOT EXISTS "+p+"audit_log (id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,user_id BIGINT UNSIGNED NULL,action VARCHAR(80) NOT NULL,entity_type VARCHAR(50) NOT NULL,entity_id BIGINT UNSIGNED NULL,details_json LONGTEXT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(id),KEY idx_audit_user_date(user_id,created_at)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");}
        // These columns go into the transactions table, which is not created here; the ALTERs
        // assume it already exists. project_id and tags_json are read by overview and the extras
        // actions, and observations and balance_applied by notificationConfirm.
        addColumn(c,p+"transactions","project_id","BIGINT UNSIGNED NULL");addColumn(c,p+"transactions","tags_json","LONGTEXT NULL");addColumn(c,p+"transactions","observations","LONGTEXT NULL");addColumn(c,p+"transactions","balance_applied","TINYINT(1) NOT NULL DEFAULT 0");}
    // 1060 / 42S21: duplicate column, i.e. the column already exists
    private static void addColumn(Connection c,String table,String col,String def)throws Exception{try(Statement st=c.createStatement()){st.execute("ALTER TABLE "+table+" ADD COLUMN "+col+" "+def);}catch(SQLException e){if(e.getErrorCode()!=1060&&!"42S21".equals(e.getSQLState()))throw e;}}
    /**
     * Host, database and user are required and trimmed; the password is passed as given. The 5 s
     * connect and 12 s socket timeouts fire before the 30 s watchdog, so a dead server usually
     * yields a normal error reply. The connection is built directly from the parsed URL, and the
     * caller must close it.
     */
    private Connection open(JSONObject cfg)throws Exception{String host=cfg.optString("host","").trim(),db=cfg.optString("database","").trim(),user=cfg.optString("user","").trim(),pass=cfg.optString("password","");int port=cfg.optInt("port",3306);boolean ssl=cfg.optBoolean("ssl",false);if(host.isEmpty()||db.isEmpty()||user.isEmpty())throw new IllegalArgumentException("Configuração MySQL incompleta.");String url="jdbc:mariadb://"+host+":"+port+"/"+db+"?connectTimeout=5000&socketTimeout=12000&tcpKeepAlive=true"+(ssl?"&useSsl=true":"&useSsl=false");Properties props=new Properties();props.setProperty("user",user);props.setProperty("password",pass);UrlParser parser=UrlParser.parse(url,props);if(parser==null)throw new IllegalArgumentException("Conexão inválida.");return MariaDbConnection.newConnection(parser,null);}    
    /**
     * The prefix is concatenated into every SQL statement, so anything outside 1-32 of
     * [A-Za-z0-9_] falls back to "solrevia_".
     */
    private static String prefix(JSONObject o){String p=o.optString("prefix","solrevia_");return p.matches("[A-Za-z0-9_]{1,32}")?p:"solrevia_";}
    /**
     * Accepts yyyy-MM with month 01..12; anything else, the empty default included, falls back to
     * the device's current month.
     */
    private static String month(String s){return s!=null&&s.matches("\\d{4}-(0[1-9]|1[0-2])")?s:new SimpleDateFormat("yyyy-MM",Locale.US).format(new Date());}
    /**
     * Checks only the digit layout, so a month 13 or day 45 gets through to the database.
     * Non-matching input returns null, which callers store as SQL NULL or replace with today.
     */
    private static String date(String s){return s!=null&&s.matches("\\d{4}-\\d{2}-\\d{2}")?s:null;}
    /**
     * Uses the device clock and default time zone, unlike the calendar status, which uses the
     * database's CURDATE.
     */
    private static String today(){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());}
    /**
     * The input must already be yyyy-MM-dd, since it is only called with month()+"-01"; other text
     * would make parseInt throw. Calendar carries month 12 into month 1 of the next year, and day
     * 1 keeps short months from shifting the result.
     */
    private static String addMonth(String d){Calendar cal=Calendar.getInstance();String[] a=d.split("-");cal.set(Integer.parseInt(a[0]),Integer.parseInt(a[1])-1,1,12,0,0);cal.add(Calendar.MONTH,1);return String.format(Locale.US,"%04d-%02d-%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));}
    /**
     * A comma marks the decimal separator: dots are taken as thousands separators, so "1.234,56"
     * becomes 1234.56. Without a comma, "1234.56" parses as is. The sign is dropped, so "-50"
     * gives 50.00, and rounding is half-up to two places, so "10,005" gives 10.01. Null gives 0.
     * Unparseable text also gives 0, which callers that need a positive amount reject.
     */
    private static BigDecimal money(Object o){try{String n=String.valueOf(o==null?"0":o).trim();if(n.contains(","))n=n.replace(".","").replace(',','.');return new BigDecimal(n).abs().setScale(2,BigDecimal.ROUND_HALF_UP);}catch(Throwable t){return BigDecimal.ZERO;}}
    /**
     * Null becomes an empty string, so callers can test isEmpty() directly. The max values match
     * the VARCHAR sizes of the target columns.
     */
    private static String trim(String s,int max){if(s==null)return"";s=s.trim();return s.length()>max?s.substring(0,max):s;}
    /**
     * Success reply shape: ok=true, the action name and a message for the user.
     */
    private static JSONObject ok(String a,String m){JSONObject o=new JSONObject();try{o.put("ok",true).put("action",a).put("message",m);}catch(Throwable ignored){}return o;}
    /**
     * Failure reply shape: ok=false, the action name and an error text; the timeout Runnable and
     * the worker's catch both use it.
     */
    private static JSONObject fail(String a,String e){JSONObject o=new JSONObject();try{o.put("ok",false).put("action",a).put("error",e);}catch(Throwable ignored){}return o;}
    /**
     * Uses the exception message, or the class's simple name when the message is empty. Values
     * after password= or senha= are masked case-insensitively, up to the next & or whitespace:
     * "password=abc&x" becomes "password=***&x".
     */
    private static String clean(Throwable t){String m=t==null?"Falha desconhecida":t.getMessage();if(m==null||m.trim().isEmpty())m=(t!=null)?t.getClass().getSimpleName():"Falha desconhecida";return m.replaceAll("(?i)(password|senha)=[^&\\s]+","$1=***");}
    /**
     * A request without a receiver still runs but gets no reply. The JSON travels as a string
     * under the "json" key with result code 2. This is called from the worker thread on success
     * and from the main thread on timeout.
     */
    private static void send(ResultReceiver r,JSONObject o){if(r==null)return;Bundle b=new Bundle();b.putString("json",o==null?"{}":o.toString());r.send(CODE_RESULT,b);}
}
