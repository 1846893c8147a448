/*
 * Drives the password-change popup. initializeControls wires the close and save buttons and loads
 * password policy values from the server into policyValInfo through setPolicyValInfo. It then
 * builds the rule text from those values, picks an explanatory message from the logged-in user's
 * password flags, and fills in the user ID and name. onSave validates the entered passwords step
 * by step, asks for confirmation, sends the change to the server and, on success, closes the
 * window with an OK close action. setPolicyValInfo must run before the rule text is built, because
 * the text reads only from policyValInfo.
 */
package oblafen.framework.views;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 비밀번호변경 창 컨트롤러
 */
public class ChangeUserPwdPopupController extends OblafenControllerSupport {
	private static final Logger logger = LoggerFactory.getLogger(ChangeUserPwdPopupController.class);
	
	@FXML
	private AnchorPane acpRoot;
	@FXML
	private Label lblChangePwdComments;
	@FXML
	private Label lblChangePwdRules;
	@FXML
	private TextField edtUserId;
	@FXML
	private TextField edtUserNm;
	@FXML
	private PasswordField edtUserPwd;
	@FXML
	private PasswordField edtNewUserPwd1;
	@FXML
	private PasswordField edtNewUserPwd2;
	@FXML
	private Button btnClose;
	@FXML
	private Button btnSave;
	
	//비밀번호 정책 변수 저장
	private Map<String, Object> policyValInfo = new HashMap<>();
	
	/**
	 * 초기화 작업
	 */
	@Override
	public void onInitialize(FXMLLoader fxmlLoader, Parent parent) throws Exception {
		super.onInitialize(fxmlLoader, parent);
	}
	
	/**
	 * 화면 show시 호출
	 */
	public void onShown(ChildWindowEvent event) {
		// Focus goes to the current-password field, which is the first field onSave checks.
		logger.debug(logger.getName() + " shown...");
		
		// 비밀번호 필드로 포커스 이동
		OblafenApp.setFocus(this.edtUserPwd);
	}
	
	/**
	 * 프로그램 닫기요청이 들어오면 호출
	 */
	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}
	
	/**
	 * 자식클래스 초기화
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		// 취소버튼 클릭
		this.btnClose.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent evt) {
				// Cancel closes the window by program ID alone, without the close-parameter map
				// that a successful save passes.
				OblafenApp.closeProgram(getProgramId());
			}
		});
		
		// 저장버튼 클릭
		this.btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent evt) {
				onSave();
			}
		});
		
		//비밀번호 정책 데이터 설정
		setPolicyValInfo();
		
		//비밀번호 변경 규칙 안내 설정
		if ("Y".equals(OblafenApp.getUserInfo("USE_PASSWORD_CHANGE_RULES"))) {
		    // The rule text is built and the label made visible only when the user info flag
		    // USE_PASSWORD_CHANGE_RULES is "Y"; otherwise lblChangePwdRules keeps its initial
		    // visibility.
		    StringBuffer sbMessage = new StringBuffer();
		    sbMessage.append("비밀번호 변경 규칙\n\n");
		    
            //-----------------------------------------------------------------------
		    //최소길이
		    //-----------------------------------------------------------------------
		    String policyVal = (String)policyValInfo.get("CS111");
		    // A policy value of "-1" suppresses its line, and any other value is written into the
		    // text. For example, CS111 = "8" gives "최소길이: 8자 이상".
		    if (!"-1".equals(policyVal)) {
		        sbMessage.append("최소길이: ").append(policyVal).append("자 이상\n");
		    }
		    //-----------------------------------------------------------------------
            //문자조합
            //-----------------------------------------------------------------------
            policyVal = (String)policyValInfo.get("CS112");
            if (!"-1".equals(policyVal)) {
                sbMessage.append("문자조합: 영문, 숫자, 특수문자 ").append(policyVal).append("가지 이상 조합\n");
            }
            //-----------------------------------------------------------------------
            //연속문자
            //-----------------------------------------------------------------------
            policyVal = (String)policyValInfo.get("CS113");
            if (!"-1".equals(policyVal)) {
                sbMessage.append("연속문자: ").append(policyVal).append("자 이상 연속 불가(abc, 123)\n");
            }
            //-----------------------------------------------------------------------
            //반복문자
            //-----------------------------------------------------------------------
            policyVal = (String)policyValInfo.get("CS114");
            if (!"-1".equals(policyVal)) {
                sbMessage.append("반복문자: ").append(policyVal).append("자 이상 반복 불가(aaa, 111)\n");
            }
            //-----------------------------------------------------------------------
            //재사용
            //-----------------------------------------------------------------------
            policyVal = (String)policyValInfo.get("CS115");
            if (!"-1".equals(policyVal)) {
                sbMessage.append("재 사 용: 직전 비밀번호 ").append(policyVal).append("개 사용 불가\n");
            }
            //-----------------------------------------------------------------------
            //기타
            //-----------------------------------------------------------------------
            policyVal = (String)policyValInfo.get("CS116");
            if (!"-1".equals(policyVal)) {
                // The CS116 line has fixed text; its value only decides whether the line appears.
                sbMessage.append("기    타: 사용자ID, 금칙어 포함 불가\n");
            }
		    OblafenApp.setValue(lblChangePwdRules, sbMessage.toString());
		    lblChangePwdRules.setVisible(true);
		}

		// When neither change flag is "Y", the change is voluntary: the expiry date is shown if
		// CHANGE_PWD_ALERT_YN is "Y", and otherwise only the logout notice appears. When either
		// flag is "Y", the change is forced, and the message depends on whether the password was
		// reset or has expired.
		if (!"Y".equals(OblafenApp.getUserInfo("CHANGE_PWD_YN"))
				&& !"Y".equals(OblafenApp.getUserInfo("ERROR_CHANGE_PWD_YN"))) {
		    if ("Y".equals(OblafenApp.getUserInfo("CHANGE_PWD_ALERT_YN"))) {
		        OblafenApp.setValue(this.lblChangePwdComments, "현재 사용중인 비밀번호가 [" + OblafenApp.getUserInfo("CHANGE_PWD_DATE") + "]에 만료됩니다.\n사용기한 만료 전 비밀번호를 변경하십시오.");
		    } else {
		        OblafenApp.setValue(this.lblChangePwdComments, "사용자 비밀번호 변경시 로그아웃 처리됩니다.");
		    }
		} else {
		    // An ERROR_CHANGE_PWD_YN of "Y" or an empty PWD_LAST_DATE is treated as a reset
		    // password; otherwise the expired message quotes CHANGE_PWD_CYCLE days.
		    if ("Y".equals(OblafenApp.getUserInfo("ERROR_CHANGE_PWD_YN")) || OblafenApp.isNull(OblafenApp.getUserInfo("PWD_LAST_DATE"))) {
		        OblafenApp.setValue(this.lblChangePwdComments, "[시스템, 관리자]에 의해 초기화된 비밀번호로 시스템에 로그인할 수 없습니다.\n규칙에 맞게 비밀번호 변경 후 사용하십시오.");
		    } else {
		        OblafenApp.setValue(this.lblChangePwdComments, "현재 비밀번호의 사용기한["
		        		+ OblafenApp.getUserInfo("CHANGE_PWD_CYCLE") + "일]이 만료되었습니다.\n"
		        		+ "비밀번호를 변경해야 시스템에 로그인할 수 있습니다.");
		    }
		}
		
		// 사용자명,사용자ID
		OblafenApp.setValue(edtUserId, OblafenApp.getUserInfo("USER_ID"));
		OblafenApp.setValue(edtUserNm, OblafenApp.getUserInfo("USER_NM"));
	}
	
	/**
	 * 저장 함수
	 */
	public void onSave() {
		String userPwd, newUserPwd1, newUserPwd2;
		
		// 현재비밀번호
		userPwd = OblafenApp.getValue(edtUserPwd);
		// Checks run in a fixed order and stop at the first failure. Each failure shows an alert,
		// moves focus to the field at fault and returns without any server call.
		if (OblafenApp.isNull(userPwd)) {
			OblafenApp.alert("현재 비밀번호를 입력하십시오.");
			OblafenApp.setFocus(edtUserPwd);
			return;
		}
		
		// 저장된 비밀번호와 비교
		String savedUserPwd = (String)OblafenApp.getUserInfo("USER_PWD");
		// A stored value wrapped as ENC(...) is compared with the entered password hashed by
		// encryptHash and wrapped the same way. For example, stored "ENC(h)" matches only when
		// encryptHash(input) yields "h". Any other stored form is compared with the input
		// directly.
		if (savedUserPwd.startsWith("ENC(") && savedUserPwd.endsWith(")")) {
			String encUserPwd = "ENC(" + OblafenApp.encryptHash(userPwd) + ")";
			if (!savedUserPwd.equals(encUserPwd)) {
				OblafenApp.alert("현재 비밀번호가 잘못되었습니다.\n\n다시 입력하십시오.");
				OblafenApp.setFocus(edtUserPwd);
				return;
			}
		} else {
			if (!userPwd.equals(savedUserPwd)) {
				OblafenApp.alert("현재 비밀번호가 잘못되었습니다.\n\n다시 입력하십시오.");
				OblafenApp.setFocus(edtUserPwd);
				return;
			}
		}
		
		// 변경비밀번호
		newUserPwd1 = OblafenApp.getValue(edtNewUserPwd1);
		if (OblafenApp.isNull(newUserPwd1)) {
			OblafenApp.alert("변경 비밀번호를 입력하십시오.");
			OblafenApp.setFocus(edtNewUserPwd1);
			return;
		}
		// The new password must differ from the current one before the ID and confirmation checks
		// run.
		if (userPwd.equals(newUserPwd1)) {
			OblafenApp.alert("현재 비밀번호와 변경 비밀번호가 같습니다.\n\n다시 입력하십시오.");
			OblafenApp.setFocus(edtNewUserPwd1);
			return;
		}
		
		String userId = (String)OblafenApp.getUserInfo("USER_ID");
		// The rule that the password may not equal the user ID applies only when PWD_ERROR_MAX_CNT
		// is not -1; that user info value is cast to int, so it must be an Integer.
		if ((int)OblafenApp.getUserInfo("PWD_ERROR_MAX_CNT") != -1 && userId.equals(newUserPwd1)) {
			OblafenApp.alert("사용자ID와 비밀번호를 동일하게 지정할 수 없습니다.\n\n다시 입력하십시오.");
			OblafenApp.setFocus(edtNewUserPwd1);
			return;
		}
		
		// 확인비밀번호
		newUserPwd2 = OblafenApp.getValue(edtNewUserPwd2);
		if (OblafenApp.isNull(newUserPwd2)) {
			OblafenApp.alert("확인 비밀번호를 입력하십시오.");
			OblafenApp.setFocus(edtNewUserPwd2);
			return;
		}
		
		if (!newUserPwd1.equals(newUserPwd2)) {
			OblafenApp.alert("변경 비밀번호와 확인 비밀번호가 다릅니다.\n\n다시 입력하십시오.");
			OblafenApp.setFocus(edtNewUserPwd2);
			return;
		}
		
		// Any answer but YES in the confirmation dialog returns and leaves the window open with
		// the entered values.
		if (OblafenApp.confirm("비밀번호를 변경하시겠습니까?\n\n비밀번호 변경시 로그아웃 처리됩니다.") != ButtonType.YES) {
			return;
		}
		
		// 변경
		HttpEntity requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_USER_ID", userId),
				OblafenApp.toEntry("P_ORG_USER_PWD", userPwd),
				OblafenApp.toEntry("P_NEW_USER_PWD", newUserPwd1),
				OblafenApp.toEntry("P_USE_PASSWORD_CHANGE_RULES", OblafenApp.getUserInfo("USE_PASSWORD_CHANGE_RULES"))
				);
		// The server receives the user ID, the old and new passwords and the rules flag. A
		// non-zero result code shows the error, keeps the window open and returns focus to the
		// current-password field.
		ResultVo resultVo = OblafenApp.serviceCall("/WC/changeUserPassword.do", requestParams);
		
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			OblafenApp.setFocus(edtUserPwd);
			return;
		}
		
		Map<String, Object> closeParamMap = new HashMap<String, Object>();
		String programId = this.getProgramId();
		closeParamMap.put("P_WINDOW_TYPE", programId);		//창ID
		closeParamMap.put("P_CLOSE_ACTION", "OK");			//창닫기버튼
		closeParamMap.put("P_CLOSE_DATA", null);			//창닫기데이터
		// Closing with P_CLOSE_ACTION "OK" and null close data sets this close apart from cancel,
		// which passes no close map.
		OblafenApp.closeProgram(programId, closeParamMap);    //닫기실행
	}
	
	/**
	 * 비밀번호 변경 규칙 설정
	 */
	public void setPolicyValInfo() {
	    String[] arrPolicyCd = {"CS111", "CS112", "CS113", "CS114", "CS115", "CS116"};
	    for (String policyCd : arrPolicyCd) {
	        // Removing the six codes first means a code the server no longer returns does not keep
	        // a value from an earlier load.
	        this.policyValInfo.remove(policyCd);
	    }
	    
	    // The query asks for all six codes in one call, joined as
	    // "CS111,CS112,CS113,CS114,CS115,CS116", with "*" for both P_CENTER_CD and P_BU_CD.
	    ResultVo resultVo = OblafenApp.serviceCall("/WC/getDataSet.do",
	            OblafenApp.toEntry("P_QUERY_ID", "WC.GET_POLICY_VAL"),
	            OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
	                    OblafenApp.toEntry("P_CENTER_CD", "*"),
	                    OblafenApp.toEntry("P_BU_CD", "*"),
	                    OblafenApp.toEntry("P_POLICY_CD", String.join(",", arrPolicyCd))
	                    ))
	            );
	    if (resultVo.getResultCd() != 0) {
	        OblafenApp.error(resultVo);
	        // On a failed query the error is shown, and the map is left with the six codes
	        // removed.
	        return;
	    }
	    
	    Map<String, Object> rowData;
	    List<Map<String, Object>> resultSet = resultVo.getResultSet();
	    
	    int rowCount = resultSet.size();
	    for (int row = 0; row < rowCount; row++) {
	        rowData = resultSet.get(row);
	        String policyCd = (String)rowData.get("POLICY_CD");
	        String policyVal = (String)rowData.get("POLICY_VAL");
	        
	        // Each row maps POLICY_CD to POLICY_VAL; if a code appears in several rows, the last
	        // row's value wins.
	        policyValInfo.put(policyCd, policyVal);
	    }
	    logger.info("POLICY INFO: " + policyValInfo.toString());
	}
}
