/*
 * Runs an SMS purchase screen over a race that it pauses. readFields gets the pack details from
 * SMSPackInfoReader, and init attaches the race HUD timer and the save state. onTick drives a
 * small state machine in state3, while paintSelf draws a scrolling info text and shows or hides
 * buttons by displayState. On its first call, onTick looks up child widgets by hashed id and fills
 * the labels, unless the session already marks the purchase completed. In state 1 it waits for
 * confirmation or a 60000 timeout; finishPurchase then pauses the race and enters state 2. There,
 * payResult, set through the static accessors by the AsyncLoader worker, reports each send, and
 * remainingSms counts down until the player confirms completion.
 */
package unnamed;

import com.downjoy.j2me.smspack.util.SMSPackInfoReader;
import com.downjoy.j2me.smspack.util.SMSPackInfoVO;

import java.io.DataInputStream;
import java.io.IOException;

public final class SmsPurchaseScreen extends LinkedPanel {

	/**
	 * Flow state: 0 is idle or finished, 1 waits for the purchase to be confirmed, and 2 sends
	 * messages and shows results.
	 */
	private byte state3;

	/**
	 * 
	 * 1 短信支付已发送
	 * 
	 * 2 短信支付失败
	 * 
	 */

	private byte payResult;

	/**
	 * 短信支付界面的显示状态
	 * 
	 * 0 普通界面
	 * 
	 * 1 短信支付界面
	 * 
	 * 2 发送完成界面
	 * 
	 * 3 支付失败界面
	 */

	private byte displayState;

	/**
	 * 游戏包名称
	 */

	private String packName;

	/**
	 * 游戏包代码
	 */

	private String packCode;
	/**
	 * 渠道名称
	 */

	private String channel;

	/**
	 * 包的说明
	 */

	private String description;

	/**
	 * 运营商
	 */

	private String operator;

	/**
	 * 备注
	 */

	private String remark;

	/**
	 * 短信单价
	 */

	private int unitPrice;
	/**
	 * 计费信息
	 */

	private String buyInfo;

	/**
	 * 短信的数量
	 */

	private int smsCount;
	
	/**
	 * Race HUD timer that gives the elapsed time in state 1 and pauses and resumes the race.
	 */
	private RaceHud timer2;
	/**
	 * 保存交易信息的对象
	 */

	private RaceSaveState session;
	
	/**
	 * Read only in state 1 after confirmation, where it ends the wait early.
	 */
	public boolean canceled;
	
	/**
	 * Looked up by hashed entry name in onTick; refreshTexts uses these labels without null
	 * checks, so the lookups must succeed before it runs.
	 */
	private LabelHeader buyNum1Label;
	private LabelHeader buyNum2Label;
	
	private LabelHeader smSendNumLabel;
	private LabelHeader smRemainNumLabel;
	
	private BorderedPanel buyInfoDraw;
	private BorderedPanel buyInfoText;
	
	/**
	 * 发送按钮
	 */

	private SceneNode sendButton;
	/**
	 * 退出按钮
	 */

	private SceneNode backButton;
	/**
	 * 确定按钮
	 */

	private SceneNode okButton;
	
	private LabelHeader spInfoLabel;
	
	private LabelHeader freeInfoLabel;
	
	private LabelHeader succeedLabel;
	
	private LabelHeader failLabel;
	/**
	 * 短信支付自动初始化，状态指示：
	 * true	已初始化
	 * false	未初始化
	 */
	private boolean initialized3 = false;
	/**
	 * 刷新asyncloader
	 */
	private AsyncLoader keyAction = new AsyncLoader(this);

	/**
	 * 免费短信号码
	 */

	String freeSmsNum;

	/**
	 * 免费短信内容
	 */

	String freeSmsContent;

	/**
	 * 付费短信号码
	 */

	String feeSmsNum;

	/**
	 * 付费短信内容
	 */

	String feeSmsContent;

	/**
	 * 标题内容
	 */

	private String feeTitle;

	/**
	 * Writes the price, the total, and the sent and remaining counts, then picks one body text:
	 * the succeed label once remainingSms is 0 or less, the fail label after a failed send,
	 * otherwise the joined labels of buyInfoText's children. For example, smsCount 3 with
	 * remainingSms 1 shows 2 sent and 1 remaining.
	 */
	private void refreshTexts() {
		
		buyNum1Label.label = String.valueOf(unitPrice);
		
		buyNum2Label.label = String.valueOf(smsCount);
		
		smSendNumLabel.label = String.valueOf(smsCount - session.remainingSms);
		smRemainNumLabel.label = String.valueOf(session.remainingSms);
		
		spInfoLabel.label = feeTitle;

		StringBuffer sb = new StringBuffer();

		// The succeed, fail and freeInfo labels are fetched on first use and kept; a missing entry
		// adds nothing to the text.
		if (session.remainingSms <= 0) {
			if (succeedLabel == null)
				succeedLabel = (LabelHeader) this.getEntry("succeed"
						.hashCode());
			if (succeedLabel != null) {
				sb.append(succeedLabel.label);
			}

		} else if (payResult == 2) {
			if (failLabel == null)
				failLabel = (LabelHeader) this.getEntry("fail".hashCode());
			if (failLabel != null) {
				sb.append(failLabel.label);
			}

		} else {
			ChildGroup cg = (ChildGroup) buyInfoText.child;
			if (cg != null) {
				int num = cg.children.length;
				for (int i = 0; i < num; i++) {
					ItemNode hi = (ItemNode) cg.children[i];
					if (hi != null) {
						String item = hi.label.label;
						if (item != null) {
							sb.append(item);
						}
					}
				}
			}
		}
		
		// The free-SMS note appears only before any message is sent, when no failure is pending
		// and a free number exists.
		if (session.remainingSms == smsCount && payResult != 2
				&& freeSmsNum != null) {
			if (freeInfoLabel == null)
				freeInfoLabel = (LabelHeader) this.getEntry("freeInfo"
						.hashCode());
			if (freeInfoLabel != null)
				sb.append(freeInfoLabel.label);
		}

		// Trailing spaces are added to the body before it is passed to buyInfoDraw.
		sb.append("                    ");
		
		String tmp = sb.toString();
		
		if (buyInfoDraw != null) {
			buyInfoDraw.setText(tmp);
		}
		
	}
	
	/**
	 * 初始化短信代码
	 * 
	 * @param timer2
	 */
	public void init(RaceHud timer2) {
		// Must run before onTick or paintSelf, which use session and timer2 directly.
		this.timer2 = timer2;
		// The save state is taken from the shared ObjectRegistry instance.
		session = (RaceSaveState) ObjectRegistry.instance;
	}

	// Accessors for the send worker AsyncLoader.
	static RaceSaveState getSession(SmsPurchaseScreen s) { return s.session; }
	static int getSmsCount(SmsPurchaseScreen s) { return s.smsCount; }
	static String getPackName(SmsPurchaseScreen s) { return s.packName; }
	static void setPackName(SmsPurchaseScreen s, String v) { s.packName = v; }
	static String getBuyInfo(SmsPurchaseScreen s) { return s.buyInfo; }
	static void setBuyInfo(SmsPurchaseScreen s, String v) { s.buyInfo = v; }
	static void setPayResult(SmsPurchaseScreen s, byte v) { s.payResult = v; }

	/**
	 * 终止支付
	 */

	private void finishPurchase() {
		// Freezes the race, moves the flow to the sending state 2 and marks the purchase confirmed
		// in the session.
		timer2.beginPause();
		session.buyConfirmed = true;
		state3 = 2;
	}

	/**
	 * 拼凑支付信息
	 */

	public boolean onTick() {
		// First call only: remainingSms is seeded with smsCount before loadTrade runs, and an
		// already completed trade skips all widget setup.
		if (!initialized3) {
			session.remainingSms = smsCount;
			session.loadTrade();
			if (session.completed) {
				initialized3 = true;
			} else {
				// 控件初始化
				
				if (buyNum1Label == null)
					buyNum1Label = (LabelHeader)this.getEntry("buyNum1".hashCode());
				
				if (buyNum2Label == null)
					buyNum2Label = (LabelHeader)this.getEntry("buyNum2".hashCode());
				
				if (smSendNumLabel == null)
					smSendNumLabel = (LabelHeader)this.getEntry("smSendNum".hashCode());
				
				if (smRemainNumLabel == null)
					smRemainNumLabel = (LabelHeader)this.getEntry("smRemainNum".hashCode());
				
				if (buyInfoText == null)
					buyInfoText = (BorderedPanel) this.findChildById("buyInfoText".hashCode());
				if (buyInfoDraw == null)
					buyInfoDraw = (BorderedPanel) this.findChildById("buyInfoDrawWidget".hashCode());
				
				// Both text panels start hidden; buyInfoDraw is shown again below once buyInfo is
				// built.
				if (buyInfoText != null)
					buyInfoText.visible = false;
				if (buyInfoDraw != null)
					buyInfoDraw.visible = false;

				if (sendButton == null)
					sendButton = this.findChildById("sendText"
							.hashCode());
				if (backButton == null)
					backButton = this.findChildById("backText"
							.hashCode());
				if (okButton == null)
					okButton = this.findChildById("okText"
							.hashCode());
				if (okButton != null)
					okButton.visible = false;

				if (spInfoLabel == null)
					spInfoLabel = (LabelHeader) this.getEntry("spInfo".hashCode());
				
				// 生成计费信息
				StringBuffer sb = new StringBuffer();
				sb.append((String) null);
				sb.append((String) null);
				sb.append((String) null);
				sb.append((String) null);
				sb.append((String) null);
				buyInfo = sb.toString();

				// 更新控件信息

				if (buyInfoDraw != null) {
					if (!buyInfoDraw.visible) {
						buyInfoDraw.visible = true;
					}
				}

				// Enters the confirmation wait with no pending result and the pay view selected.
				state3 = 1;
				payResult = 0;
				displayState = 1;

				refreshTexts();

				initialized3 = true;
			}

		}

		// true is returned only for a completed purchase; every other path returns false.
		if (session.completed)
			return true;

		// Panel ticking runs only while the purchase is still open.
		super.onTick();

		switch (state3) {
		
		case 1:
			// 弹出支付对话框 可被支付代码中断或在超过60秒后中断
			if (!session.buyConfirmed) {
				// Until buyConfirmed is set, passing 60000 on timer2 moves on and saves the trade;
				// once it is confirmed, only canceled moves on.
				if (timer2.getTime() > 60000) {
					finishPurchase();
					session.saveTrade();
				}
			} else if (canceled) {
				finishPurchase();
			}
			break;
		// Checks run in this order: a failed send, a successful send, the all-sent confirmation,
		// then the back key and the send key; only the first match runs in each tick.
		case 2:
			// 显示短信支付界面
			if (payResult == 2) {
				// 短信支付失败
				displayState = 3;
				// The failure text is drawn first; on a frame with bit 0 of keysPressed set, the
				// screen returns to the pay view and the result is cleared.
				refreshTexts();

				if ((GameApp.keysPressed & 1) != 0) {
					displayState = 1;
					payResult = 0;
					refreshTexts();
				}

			} else if (payResult == 1) {
				// 发送一条短信并更新页面
				session.remainingSms--;
				refreshTexts();
				payResult = 0;
				session.saveTrade();
				if (session.remainingSms <= 0) {
					displayState = 2;
				}
			} else if (session.remainingSms <= 0) {
				// 全部短信已发送
				if ((GameApp.keysPressed & 1) != 0) {
					// Completion is saved and the race resumed; state 0 stops any further
					// handling.
					session.completed = true;
					session.saveTrade();
					timer2.onBack();
					state3 = 0;
					displayState = 0;
				}
			} else if ((GameApp.keysPressed & 2) != 0) {
				// 返回按钮
				GameApp game = (GameApp) ObjectRegistry.instance;
				if (game != null) {
					// 退出短信支付
					game.returnToMainMenu();
				}
				state3 = 0;
			} else if ((GameApp.keysPressed & 1) != 0) {
				if (keyAction != null) {
					// Starts the AsyncLoader send worker; this is reached only while messages
					// remain and no result is pending.
					keyAction.startLoad();
				}
			}
			break;
		}

		// Without the draw panel, there is nothing to scroll.
		if (buyInfoDraw == null) {
			return false;
		}
		
		// Scrolls in 20-pixel steps, and up wins if both keys are held; the limits come from
		// canScrollUp and canScrollDown as set by the last paintSelf.
		if ((GameApp.keysPressed & LinkedPanel.upKeys) != 0) {
			if (buyInfoDraw.canScrollUp) {
				buyInfoDraw.textY += 20;
			}
		} else if ((GameApp.keysPressed & LinkedPanel.downKeys) != 0) {
			if (buyInfoDraw.canScrollDown) {
				buyInfoDraw.textY -= 20;
			}
		}

		return false;
	}

	/**
	 * 绘制短信支付界面
	 * 
	 * DisplayState1：显示短信支付界面
	 * 
	 * DisplayState2：发送完成的界面
	 * 
	 * DisplayState3：支付失败的界面
	 * 
	 */

	protected void paintSelf(GraphicsWrapper g) {
		// Nothing is drawn once the purchase is completed or while waiting in state 1.
		if (session.completed) {
			return;
		} else if (state3 == 1) {
			// 状态1时不绘制控件
			return;
		}

		super.paintSelf(g);

		int dShowControlY = 0;

		if (buyInfoDraw != null && buyInfoDraw.visible) {
			PagedTextBox alwaysScroll = buyInfoDraw;
			if (alwaysScroll.text != null) {
				g.setClip(alwaysScroll.textX, alwaysScroll.baseY,
						alwaysScroll.textWidth,
						alwaysScroll.textHeight - alwaysScroll.lineHeight);
				int java_white = alwaysScroll.textColor;
				g.setColor(java_white);
				g.setFont(alwaysScroll.font);
				// Each line ends at a '|' (which is not drawn and adds one to the line limit),
				// after linesPerPage characters, or at the end of the text on the last allowed
				// line or last character. For example, linesPerPage 4 with ab|cdefgh draws ab,
				// cdef and gh, each one lineHeight below the last, starting at textY.
				int drawStart = 0, scanIndex = 0, drawY = 0, lineNum = alwaysScroll.pageCount;
				for (int i = 0; i < alwaysScroll.charCount; i++) {

					boolean lineBreak;
					char tmp = alwaysScroll.textChars[i];
					if (tmp == '|') {
						lineBreak = true;
					} else {
						lineBreak = false;
					}
					if (scanIndex < lineNum) {

						int end;
						if (lineBreak) {
							end = i;
						} else if (scanIndex < lineNum - 1
								&& i != alwaysScroll.charCount - 1)
							end = drawStart + alwaysScroll.linesPerPage;
						else {
							end = alwaysScroll.charCount;
							String text = alwaysScroll.text.substring(
									drawStart, end);
							drawY = alwaysScroll.textY + alwaysScroll.lineHeight
									* scanIndex;
							g.drawString(text, alwaysScroll.textX,
									drawY, 0);
							drawStart = end;

							scanIndex++;
						}

						if (i == end) {
							String text = alwaysScroll.text.substring(
									drawStart, end);
							drawY = alwaysScroll.textY + alwaysScroll.lineHeight
									* scanIndex;
							g.drawString(text, alwaysScroll.textX, drawY, 0);
							if (lineBreak) {
								drawStart = end + 1;
								lineNum++;
							} else
								drawStart = end;
							scanIndex++;
						}
					}
				}
				
				// The y of the last drawn line decides whether text remains below the clip, whose
				// bottom is baseY + textHeight - lineHeight.
				dShowControlY = drawY;
				if (dShowControlY > alwaysScroll.baseY + alwaysScroll.textHeight - 2 * alwaysScroll.lineHeight) {
					alwaysScroll.canScrollDown = true;
				} else {
					alwaysScroll.canScrollDown = false;
				}
				
				// Scrolling up is allowed only after the text has moved above baseY.
				if (alwaysScroll.textY < alwaysScroll.baseY) {
					alwaysScroll.canScrollUp = true;
				} else {
					alwaysScroll.canScrollUp = false;
				}

				// The clip is restored to the full screen before the button visibility is set.
				g.setClip(0, 0, GameContext.screenWidth,
						GameContext.screenHeight);
			}
		}

		// Buttons follow displayState: send and back for the pay view, ok for the complete or
		// failed view, and no change for any other value; the buttons are used without null
		// checks.
		boolean canSend;
		if (displayState == 1) {
			canSend = true;
		} else if (displayState == 2 || displayState == 3) {
			canSend = false;
		} else {
			return;
		}
		// 控制显示/绘制控件
		
		if (canSend) {
			sendButton.visible = true;
			backButton.visible = true;
			okButton.visible = false;
		} else {
			sendButton.visible = false;
			backButton.visible = false;
			okButton.visible = true;
		}
	}

	/**
	 * 读取文件的字段
	 * 
	 * @param is
	 * @throws IOException
	 */
	protected void readFields(DataInputStream is) throws IOException {
		// Fields must be read in exactly this stream order after the parent's; the reads whose
		// values are not stored are skipped fields.
		super.readFields(is);

		// 读取短信包配置
		is.readInt();

		is.readUTF();

		is.readUTF();

		String name = is.readUTF();

		String code = is.readUTF();

		String channelName = is.readUTF();

		String operatorName = is.readUTF();

		is.readInt();

		int count = is.readInt();

		is.readUTF();
		// SMSPackInfoReader resolves the pack details from the name, code, channel, operator, and
		// the count as text.
		SMSPackInfoVO vo = SMSPackInfoReader.getSMSPackInfo(name, code,
				channelName, operatorName, String.valueOf(count));

		this.freeSmsNum = vo.getFreeSMSNum();
		this.freeSmsContent = vo.getFreeSMSContent();
		this.feeSmsNum = vo.getFeeSMSNum();
		this.feeSmsContent = vo.getFeeSMSContent();
		int fc = vo.getFeeSMSCnt();
		int fp = vo.getFeeSMSUnitPrice();
		this.feeTitle = vo.getFeeSMSTitle();

		// One extra message is counted for the free SMS; for example, 2 fee messages plus a free
		// number give smsCount 3.
		this.smsCount = fc;
		
		if (freeSmsNum != null) {
			smsCount++;
		}
		this.unitPrice = fp;

	}
	
	/**
	 * Drops the widget, timer and session references before the parent reset; flags such as
	 * initialized3 and state3 keep their values.
	 */
	public void reset() {
		packName = null;
		packCode = null;
		channel = null;
		description = null;
		operator = null;
		remark = null;
		buyInfo = null;
		timer2 = null;
		session = null;
		buyNum1Label = null;
		buyNum2Label = null;
		smSendNumLabel = null;
		smRemainNumLabel = null;
		buyInfoDraw = null;
		buyInfoText = null;
		sendButton = null;
		backButton = null;
		okButton = null;
		spInfoLabel = null;
		freeInfoLabel = null;
		succeedLabel = null;
		failLabel = null;
		super.reset();
	}
}
