/*
 * Billing prompt showing the game's paymentInfo text. On yes, it writes FPaid unless record 1
 * already holds it, then on a new thread sends the billing message twice, counting each send in
 * sendCount. It then resets the game and shows a five-second alert before the new game. A send
 * failure hands over to a RetryForm that shares this instance and its count. On no, the game is
 * reset and an alert explains that play cannot continue.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPaymentForm extends Form implements CommandListener,
		Runnable {

	private Command okCommand;
	private Command cancelCommand;
	MessageConnection connection = null;
	LifeOneTwoThree midlet = null;
    String paidState;
    int sendCount = 0;//发送次数
	
	public SmsPaymentForm(LifeOneTwoThree midlet) {
		super("");
		this.midlet = midlet;
		// midlet.game must already exist, because its paymentInfo is read here.
		append(midlet.game.paymentInfo);
		okCommand = new Command("是", Command.OK, 1);
		cancelCommand = new Command("否", Command.CANCEL, 1);

		addCommand(okCommand);
		addCommand(cancelCommand);

		setCommandListener(this);
	}
		/******** 重置游戏 **************/
		public final void resetGame(){
			midlet.game.reset();
			midlet.game.itemPageVisible = false;
			midlet.game.shopPageVisible = false;
			midlet.game.currentItem=null;
			System.gc();
			
			// restartGame replaces midlet.game with a new engine and starts its thread. The
			// cleanup above applies to the old engine.
			midlet.restartGame();
		}

	/**
	 * 发送计费短信
	 */
	public void run() {
		
		try {
			
			connection = (MessageConnection) Connector
					.open("sms://33000025");
            TextMessage textmessage; 
            textmessage=(TextMessage)(connection.newMessage(MessageConnection.TEXT_MESSAGE));
            textmessage.setPayloadText("<SMS_BILLING_CODE>");
            connection.send(textmessage);//发送短信
            // The count rises only after a send succeeds. If the second send throws, sendCount
            // stays 1 and RetryForm sends just one more.
            sendCount++;//表示短信的发送量
           
            //发送两次
            connection.send(textmessage);
            sendCount++;
			connection.close();

			// 发送短信成功
			Alert alert = new Alert("Sending...", null, null, AlertType.INFO);
			alert.setString("短信发送中 ......");
			alert.setTimeout(5000);
			/** 重置游戏，再来一次*/
			resetGame();
			// resetGame has already swapped the engine, so the alert gives way to the new game.
			midlet.display.setCurrent(alert, midlet.game);
		} catch (Exception e) {
			// 短信发送出现异常，提示用户购买失败，重新购买
			System.out.println("the exception is:  "+e);
			RetryForm retryForm = new RetryForm(this);
			midlet.display.setCurrent(retryForm);
		} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}
		}
	

	/**
	 * 监听计费页面的命令
	 */
	public void commandAction(Command c, Displayable d) {

		if (c == okCommand) {
			//如果没有付过费，将FPaid写入记录中
			paidState=GameEngine.readRecord(1);
			GameEngine.readRecord(2);//读取记录2
			// The FPaid mark is written here, before any message is sent.
			if(!paidState.equals("FPaid")){
			GameEngine.writeRecord("FPaid");
			}//设置商品的记录是第一次支付		
			// Sending blocks, so it runs on its own thread instead of the command callback.
			Thread sendThread = new Thread(this);
			sendThread.start();//开始线程发送短信
			return;
		}

		// 不确认购买
		if (c == cancelCommand) {
			//重置游戏
			resetGame();
			Alert alert = new Alert("提示", null, null, AlertType.INFO);
			alert.setString("很抱歉！您选择了放弃，您不能继续游戏！");
			alert.setTimeout(4000);
			midlet.display.setCurrent(alert, midlet.game);
			return;
		}

	}
}
