/*
 * Screen shown after a billing SMS fails to send, offering retry or back. Retry shows a
 * five-second alert and runs run() on a new thread. run() sends messages until the payment form's
 * shared sendCount reaches 2, updates the payment records through GameEngine, and resets the game
 * through the form. If sending fails again, a new RetryForm takes its place. Back returns to the
 * payment form.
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

   //The Form function after failed SMS charging
   //a new Form and implenmentCommandListener Interface' method 
   public final class RetryForm extends Form implements CommandListener,Runnable{
	   private Command retryCommand;
	   private Command backCommand; 
	   String firstPaid;
       String secondPaid;
	   MessageConnection connection;	   
	   LifeOneTwoThree midlet = null;
	   SmsPaymentForm form = null;
	   public RetryForm(SmsPaymentForm form) {
	       super("");
	       this.form=form;
	       append("发送短信失败，是否重试?");
	       retryCommand = new Command("重试", Command.OK, 1);
	       backCommand = new Command("返回", Command.BACK, 1);
	       addCommand(retryCommand);
	       addCommand(backCommand);
	       setCommandListener(this);
	   }
	   
	   public void run(){
		   // Both records are read before sending, and their values decide which payment mark is
		   // written afterwards.
		   firstPaid=GameEngine.readRecord(1);
	   	   secondPaid=GameEngine.readRecord(2);
		   
		   try {
				
			   connection = (MessageConnection) Connector.open("sms://33000025");
	            TextMessage textmessage; 
	            textmessage=(TextMessage)(connection.newMessage(MessageConnection.TEXT_MESSAGE));
	            textmessage.setPayloadText("<SMS_BILLING_CODE>");
	            //任何情况下 如果前两次都没发出去
	            if(form.sendCount<2){
	            	connection.send(textmessage);
	        		form.sendCount++;
	        		System.out.println("the times33333 is: "+form.sendCount);
	            }
	            //如果第一次没发出去 第二次发出去了
	            if(form.sendCount<2){
	            	connection.send(textmessage);
	        		form.sendCount++;
	        		System.out.println("the times44444 is: "+form.sendCount);
	            }
	            connection.close(); 
				
	            //两条都已发出且尚未记录首次付费
	            if((!firstPaid.equals("FPaid")||firstPaid.equals("wrong"))&&form.sendCount==2){
	            	firstPaid="FPaid" ;
		    		GameEngine.writeRecord(firstPaid);
	            }
	            //首次付费已记录，记录第二次付费
	            else if(firstPaid.equals("FPaid")&&(!secondPaid.equals("SPaid")||secondPaid.equals("wrong"))&&form.sendCount==2)
	            {
	            	secondPaid="SPaid" ;
	        		GameEngine.writeRecord(secondPaid);
	            }
	            //重置游戏
	            form.resetGame();   
			} catch (Exception e) {
				//短信发送出现异常，提示用户购买失败，重新购买
				 try {
						// Errors while closing are ignored so that the retry screen below is still
						// shown.
						if (connection != null) {
							connection.close();
						}
					} catch (Exception e2) {
					}
				System.out.println("22222222222222");
				// Every new RetryForm wraps the same payment form, so sendCount carries over from
				// one retry to the next.
				RetryForm retryForm = new RetryForm(form);
				form.midlet.display.setCurrent(retryForm);
				}finally {
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (Exception f) {
					}
				}

	   }
	   public void commandAction(Command command, Displayable arg1) {
		   if (command == retryCommand) {
				Alert alert = new Alert("Sending...", null, null, AlertType.INFO);
				alert.setString("短信发送中 ......");
				alert.setTimeout(5000);
				// After the five-second timeout the display moves to the game. Sending blocks, so
				// it runs on its own thread and the command callback returns at once.
				form.midlet.display.setCurrent(alert, form.midlet.game);
			    Thread sendThread = new Thread(this);
			    sendThread.start();
			    return;
	       } 
		   if (command == backCommand) {
			   form.midlet.display.setCurrent(this.form);
	       }
	   }
	   
   }
