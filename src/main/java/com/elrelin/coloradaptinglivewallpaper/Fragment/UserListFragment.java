package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.AddUserDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.MyProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.UserProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.UserExpandableListAdapter;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.UserStateDialog;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows three groups at fixed positions: 0 is the signed-in user's own row, 1 is favorites and 2
 * is all friends. A favorite has a separate item in both 1 and 2, so changes to one friend may
 * need to touch both lists.
 */
public class UserListFragment extends Fragment implements TabEventListener {
	private View rootView;
	/**
	 * Index order must match titleList in onCreateView. Click handling and updateMyProfileImage
	 * both treat index 0 as the own-profile group.
	 */
	private ArrayList<ArrayList<UserListItem>> groups;

	//사용자 프로파일을 가지는 그룹
	private ArrayList<UserListItem> myProfileList;
	//일반 친구(즐겨찾기 사용자 포함)들을 가지는 리스트
	private ArrayList<UserListItem> normalFriends;
	//즐겨찾기에 등록된 사용자들을 가지는 리스트
	private ArrayList<UserListItem> favorites;

	//친구 어댑터
	UserExpandableListAdapter adapter;

	/**
	 * Static and shared by every instance. It sorts by the default locale's Collator, so names
	 * follow locale rules rather than raw character codes.
	 */
	private static final Comparator<UserListItem> userNameComparator
			= new Comparator<UserListItem>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(UserListItem user1, UserListItem user2) {
			//사용자들을 이름을 기준으로 비교
			return collator.compare(user1.getUserName(), user2.getUserName());
		}
	};

	/**
	 * Created in onCreateView and cancelled in onDestroy.
	 */
	private Timer refreshTimer;

	//ui update를 위한 메시지 핸들러
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 11 adds a friend row read from the database, 12 removes rows matching
			// a call number, and 13 replaces the own image. This runs on the main looper, so the
			// adapter is touched on the UI thread. Case 13 needs myProfileList to hold a row; if
			// it is empty, get(0) throws IndexOutOfBoundsException.
			switch (msg.what) {
				case 11:
					// obj must hold the call number; a null obj throws here.
					String friendNumber = msg.obj.toString();
					//사용자 번호로 사용자 이미지 정보를 DB에서 가져온다.
					byte[] imgInfo = AppDatabase.getInstance().getProfileImg(friendNumber);
					//사용자 번호로 친구 정보를 DB에서 가져온다.
					FriendItem userInfo = AppDatabase.getInstance().getFriendWithUser(friendNumber);
					if (imgInfo != null) {
						//사용자 이미지가 있으면 사용자 정보와 사용자 아이템을 생성
						//일반 친구 아이템에 추가
						normalFriends.add(new UserListItem(imgInfo, userInfo));
					} else {
						//사용자 이미지가 없으면 사용자 정보와 사용자 아이템을 생성
						//일반 친구 아이템에 추가
						normalFriends.add(new UserListItem(null, userInfo));
					}
					//일반 친구, 즐겨찾기 목록을 사용자명을 기준으로 정렬
					Collections.sort(normalFriends, userNameComparator);
					// The new row is added to normalFriends only, even when the stored status is
					// FAVORITES.
					Collections.sort(favorites, userNameComparator);
					//adapter refresh and notiifyDataSetChange
					adapter.refresh();
					break;

				case 12:
					String removedNumber = msg.obj.toString();

					//일반 친구목록에 있는 사용자에서 삭제
					for (int i = 0; i < normalFriends.size(); i++) {
						UserListItem temp = normalFriends.get(i);
						//사용자 번호가 같으면 삭제
						if (removedNumber.equals(temp.getFriendItem().getFriendUserCallNumber())) {
							normalFriends.remove(temp);
						}
					}
					//즐겨찾기 목록에 있는 사용자에서 삭제
					for (int i = 0; i < favorites.size(); i++) {
						UserListItem temp = favorites.get(i);
						//사용자 번호가 같으면 삭제
						if (removedNumber.equals(temp.getFriendItem().getFriendUserCallNumber())) {
							favorites.remove(temp);
						}
					}
					//adapter refresh and notifiyDataSetChange
					adapter.refresh();
					break;
				//내 사용자 프로파일 이미지를 새 이미지로 변경
				case 13:
					//사용자 리스트 그룹의 첫번째 그룹이 사용자 프로파일을 가짐
					myProfileList.get(0).setUserImage((byte[]) msg.obj);
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
	//사용자 추가 다이얼로그 팝업
	public static void openAddUserDialog(UserListFragment fragment) {
		// The request code 2010 result is delivered to the host activity's onActivityResult,
		// because the activity starts the dialog.
		Intent intent;
		intent = new Intent(fragment.getContext(), AddUserDialogActivity.class);
		// Suppresses onUserLeaveHint on the activity being left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		fragment.getActivity().startActivityForResult(intent, 2010);
	}
	//사용자 이메이지 업데이트
	public static void updateFriendImage(UserListFragment fragment, String friendNumber, byte[] profileByte, String tagName) {
		// Only the first matching row in normalFriends is updated. Favorites rows are separate
		// objects, so they get their own pass below.
		for (int i = 0; i < fragment.normalFriends.size(); i++) {
			UserListItem temp = fragment.normalFriends.get(i);
			if (temp.getFriendItem().getFriendUserCallNumber().equals(friendNumber)) {
				temp.setUserImage(profileByte);
				fragment.normalFriends.set(i, temp);
				break;
			}
		}
		// Callers pass "FAVORITES" only for friends that were added to both lists.
		if (tagName.equals("FAVORITES")){
			for (int i = 0; i < fragment.favorites.size(); i++) {
				UserListItem temp = fragment.favorites.get(i);
				if (temp.getFriendItem().getFriendUserCallNumber().equals(friendNumber)) {
					temp.setUserImage(profileByte);
					fragment.favorites.set(i, temp);
					break;
				}
			}
		}
		//정렬
		Collections.sort(fragment.normalFriends, userNameComparator);
		Collections.sort(fragment.favorites, userNameComparator);

		fragment.adapter.notifyDataSetChanged();
	}
	//친구 상태 변경
	private void refreshFriendStatus(String friendNumber) {
		//사용자 번호로 dB에서 친구 정보를 가져옴
		FriendItem item = AppDatabase.getInstance().getFriend(friendNumber);
		//친구 태그가 즐겨찾기이면 normalFriends 리스트에서 노드를 검색 즐겨찾기 리스트에 추가하고
		//서버의 친구상태를 바꾼다.
		if (item.getFriendStatusCode().equals("FAVORITES")) {
			// The stored status decides the direction. FAVORITES adds the same object already in
			// normalFriends, so both groups then share it. NORMAL removes the favorites row. Any
			// other status changes no list. The server call is silent, so its response sends no
			// message 11 or 12.
			for (int i = 0; i < normalFriends.size(); i++) {
				UserListItem temp = normalFriends.get(i);
				if (temp.getFriendItem().getFriendUserCallNumber().equals(friendNumber)) {
					favorites.add(temp);
					changeFriendStatus(friendNumber, "FAVORITES", true);
				}
			}
			//친구상태가 일반이면 즐겨찾기에서 일반 리스트로 옮기고 서버의 친구 상태를변경
		} else if (item.getFriendStatusCode().equals("NORMAL")) {
			for (int i = 0; i < favorites.size(); i++) {
				UserListItem temp = favorites.get(i);
				if (temp.getFriendItem().getFriendUserCallNumber().equals(friendNumber)) {
					favorites.remove(temp);
					changeFriendStatus(friendNumber, "NORMAL", true);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	//사용자 이미지를 서버에서 다운로드 하여 DB에 저장
	private void downloadFriendImage(final String friendNumber, final String tagName) {
		ApiClient.getInstance().getProfileImage(friendNumber, new ResponseHandler(getContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A null body stores nothing, and the row keeps its null image.
				if (responseBody != null) {
					// Stored before the UI update so later database reads, such as
					// refreshFriendImage, find the image.
					AppDatabase.getInstance().insertUserProfileImg(friendNumber, responseBody);
					// Posted to the handler so the list change runs on the main looper.
					handler.post(
							new FriendImageUpdateRunnable(
									UserListFragment.this,
									friendNumber,
									responseBody,
									tagName
							)
					);
				}
			}
		});
	}
	//서버쪽 친구상태 변경
	void changeFriendStatus(final String friendNumber, final String tagName, final boolean isSilent) {
		new StringBuilder().append("friendStatusChange : ").append(friendNumber).append(" , ").append(tagName);
		DebugLog.logStart();
		RequestParams params = new RequestParams();
		params.add("friendStatusCode", tagName);

		// The database record is changed only inside the handler code below, never before the
		// request is sent.
		ApiClient.getInstance().updateFriend(friendNumber, params, new ResponseHandler(getContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any exception while updating the database is logged and swallowed, and then no
				// message is sent.
				try {
					//dB의 사용자 상테 변경
					FriendItem friend = AppDatabase.getInstance().getFriend(friendNumber);
					friend.setFriendStatusCode(tagName);
					AppDatabase.getInstance().updateFriend(friend);

					// When not silent, a new status of NORMAL sends 11, which adds a row to
					// normalFriends. Any other status sends 12, which removes rows with this
					// number from both lists.
					if (tagName.equals("NORMAL")) {
						if (!isSilent) {
							Message message = new Message();
							message.obj = friendNumber;
							message.what = 11;
							handler.sendMessage(message);
						}
					} else {
						if (!isSilent) {
							Message message = new Message();
							message.obj = friendNumber;
							message.what = 12;
							handler.sendMessage(message);
						}
					}

				} catch (Exception e) {
					new StringBuilder().append("CATCH : ").append(e.toString());
					DebugLog.logErrorExtra();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Only status 403 adds a toast beyond what super does.
				if (statusCode == 403) {

					AppUtils.showToastFromResource(UserListFragment.this.getContext(), R.string.LN_LOGIN_NETWORK_BAD);
				}
			}
		});
	}

	InterstitialAd interstitialAd;
	/**
	 * Called again from onAdClosed, so a new ad is loaded after each one is closed.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId( getString(R.string.ad_unit_id_full) );
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		// Load ads into Interstitial Ads
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
				loadInterstitialAd();
			}
		});
	}

	/**
	 * Must run after onCreateView, where groups and adapter are created.
	 */
	public static void updateMyProfileImage(UserListFragment fragment) {
		ArrayList<UserListItem> myProfile;
		//첫번째 그룹이 사용자 프로파일이므로 첫번째 그룹을 가져옴
		myProfile = fragment.groups.get(0);
		// The own image is looked up under AppConfig.userName, the same key used to store it in
		// onCreateView.
		UserListItem temp = myProfile.get(0);
		//자신의 이미지 정보는 이름을 이용하여 가져옴
		temp.setUserImage(AppDatabase.getInstance().getProfileImg(AppConfig.userName));
		myProfile.set(0, temp);
		fragment.groups.set(0, myProfile);
		fragment.adapter.notifyDataSetChanged();
	}
	//사용자 이미지 리프레쉬
	private void refreshFriendImage(String friendNumber) {
		//사용자 번호로 DB에서 사용자 이미지 정보를 가져옴
		byte[] imgInfo = AppDatabase.getInstance().getProfileImg(friendNumber);
		//일반 사용자 리스트에서 사용자 번호 검색 해당 사용자의 이미지 정보를 갱신
		for (int i = 0; i < normalFriends.size(); i++) {
			// Stops at the first match; favorites keeps its own rows, so it is searched as well.
			UserListItem temp = normalFriends.get(i);
			if (friendNumber.equals(temp.getFriendItem().getFriendUserCallNumber())) {
				temp.setUserImage(imgInfo);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		//즐겨찾기 리스트에서도 해당 사용자의 이미지 정보 갱신
		for (int i = 0; i < favorites.size(); i++) {
			UserListItem temp = favorites.get(i);
			if (friendNumber.equals(temp.getFriendItem().getFriendUserCallNumber())) {
				temp.setUserImage(imgInfo);
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}
	//사용자 정보 리프레쉬
	public static void updateMyProfileName(UserListFragment fragment) {
		//첫번째 그룹이 자신의 이름이므로 이름을 교체해준다.
		if(fragment.myProfileList != null && fragment.myProfileList.size() != 0 ){
			// Does nothing until the own-profile row exists.
			UserListItem item = fragment.myProfileList.get(0);
			if( item != null ){
				String oldName = item.getUserName();
				String newName = AppConfig.currentUser.getUserName();
				if( oldName != null && newName != null && !oldName .equals( newName )){
					item.setUserName( newName );
					fragment.adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//다른 Fragment에서 사용자 ui에 영향을 미치는 이벤트가 발생할 경우 발생
	@Override
	public void handleEvent(AppEvent event, HashMap<String, Object> params) {
		// Events are dropped while the fragment is not added. ADD_USER and REMOVE_USER go through
		// the handler, while REFRESH_STATUS and REFRESH_PROFILE change the lists directly on the
		// calling thread.
		if (!isAdded()) {
			return;
		}
		//친구 추가 이벤트
		if (event == AppEvent.ADD_USER) {
			DebugLog.logStart();
			Message message = new Message();
			message.what = 11;
			message.obj = params.get("userCallNumber");
			handler.sendMessage(message);
		//친구 삭제 이벤트
		} else if (event == AppEvent.REMOVE_USER) {
			Message message = new Message();
			message.what = 12;
			message.obj = params.get("userCallNumber");
			handler.sendMessage(message);
		//내 프로파일이 바뀐 이벤트
		} else if (event == AppEvent.CHANGE_MY_PROFILE) {
			handler.post(new UserListProfileImageRunnable(this));
		//친구의 상태가 변경된 경우
		} else if (event == AppEvent.REFRESH_STATUS) {
			refreshFriendStatus((String) params.get("userCallNumber"));
		//친구의 이미지가 변경된 경우
		} else if (event == AppEvent.REFRESH_PROFILE) {
			refreshFriendImage((String) params.get("userCallNumber"));
		//친구와의 관계가 단절된 경우
		} else if (event == AppEvent.CUTOUT) {
			// Not silent, so after the server responds, message 12 removes the friend's rows.
			changeFriendStatus(
					(String) params.get("userCallNumber"),
					"CUTOUT",
					false
			);
		}
	}

	@Override
	public void resumeChat() {

	}

	@Override
	public void pauseChat() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The view is built once and then reused, so the lists, timer and listeners are not set up
		// twice.
		if (rootView != null) {
			return rootView;
		}

		DebugLog.logCreateView();

		rootView = inflater.inflate(R.layout.fragment_user_list, container, false);
		// Loaded early so an ad can be ready by the first child click.
		loadInterstitialAd();
		//DB에서 사용자 정보가 들어 있는 리스트 가져옴
		HashMap<String, FriendItem> friendList = AppDatabase.getInstance().getFriendsWithUsers();

		//그룹을 정의한다.
		ArrayList<String> titleList = new ArrayList<>();
		// Title order must match the group order: own profile, favorites, friends.
		titleList.add(getString(R.string.LN_FRIEND_MY_FRIEND));
		titleList.add(getString(R.string.LN_FRIEND_FAVORITE));
		titleList.add(getString(R.string.LN_FRIEND_FRIEND));

		myProfileList = new ArrayList<>();
		normalFriends = new ArrayList<>();
		favorites = new ArrayList<>();

		//로그인 사용자 자신을 기나타안 사용자 아이템 생성
		FriendItem userItem = new FriendItem();
		userItem.setFriendUser(AppConfig.currentUser);
		userItem.setFriendUserCallNumber(AppConfig.userName);
		// Only the two result values below are handled. Any other result leaves myProfileList
		// empty.
		int resultUserImg = AppDatabase.getInstance().checkUserInTable("UserImgTable", AppConfig.userName);

		//사용자 이미지가 있으면 사용자 목록에 추가
		if (resultUserImg == 25535) {
			myProfileList.add(new UserListItem(AppDatabase.getInstance().getProfileImg(AppConfig.userName), userItem));
			//이미지가 없으면 다운로드
		} else if (resultUserImg == -25535) {
			// Placeholder row with no image, so index 0 exists while the download runs. Message 13
			// fills in the image later.
			myProfileList.add(new UserListItem(null, userItem));
			//이미지 다운로드
			ApiClient.getInstance().getProfileImage(AppConfig.userName, new ResponseHandler(getContext()) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (responseBody != null) {

						AppDatabase.getInstance().insertUserProfileImg(AppConfig.userName, responseBody);

						// getActivity returns null once the fragment is detached, and then the
						// dispatch is skipped.
						MainActivity mainActivity = (MainActivity) getActivity();
						if (mainActivity != null) {
							mainActivity.dispatchToFragment(14, AppEvent.CHANGE_MY_PROFILE, null);
						}

						Message message = new Message();
						message.what = 13;
						message.obj = responseBody;
						handler.sendMessage(message);
					}
				}
			});
		}

		// Loaded once for all friends rather than queried per friend.
		HashMap<String, byte[]> imageList = AppDatabase.getInstance().getProfileImages();

		//친구 목록
		for (String key : friendList.keySet()) {
			FriendItem item = friendList.get(key);
			//사용자 정보가 없으면 이미지 삭제
			if (item == null) {
				// A key with no friend record has its stored image deleted.
				AppDatabase.getInstance().deleteProfileImg(key);
			} else {
				//친구 상태가 비활성화이면 skip
				if (item.getFriendStatusCode().equals("HIDE") || item.getFriendStatusCode().equals("CUTOUT")) {
					// HIDE and CUTOUT friends get no row. A status other than FAVORITES or NORMAL
					// also adds nothing below.
					continue;
				}
				//사용자의 친구 액션이 요청중이거나 무시이면 skip
				if (item.getRelationStatus() == AppConfig.FriendAction.RECV.ordinal() ||
						item.getRelationStatus() == AppConfig.FriendAction.IGNORE.ordinal()) {
					continue;
				}
				byte[] byteInfo = imageList.get(key);
				if (byteInfo != null) {
					//사용자가 즐겨찾기 일경우 즐겨찾기에 추가
					if (item.getFriendStatusCode().equals("FAVORITES")) {
						// Two separate items, one per group, built from the same image and record.
						favorites.add(new UserListItem(byteInfo, item));
						normalFriends.add(new UserListItem(byteInfo, item));
						//일반 친구이면 일반친구에 추가
					} else if (item.getFriendStatusCode().equals("NORMAL")) {
						normalFriends.add(new UserListItem(byteInfo, item));
					}
					//이미지가 없으면 이미지를 다운로드하고
				} else {
					//사용자가 즐겨찾기이면 즐겨찾기를 추가하게 설정해서 이미지를 다운로드
					if (item.getFriendStatusCode().equals("FAVORITES")) {
						// Tagged FAVORITES so the downloaded image reaches both rows.
						favorites.add(new UserListItem(null, item));
						normalFriends.add(new UserListItem(null, item));
						//이미지 다운로드
						downloadFriendImage(item.getFriendUserCallNumber(), "FAVORITES");
					} else if (item.getFriendStatusCode().equals("NORMAL")) {
						//이미지 다운로드
						normalFriends.add(new UserListItem(null, item));
						downloadFriendImage(item.getFriendUserCallNumber(), "NORMAL");
					}
				}

			}
		}

		//groups 아이템 추가
		groups = new ArrayList<>();
		groups.add(0, myProfileList);
		groups.add(1, favorites);
		groups.add(2, normalFriends);
		//사용자 확장 리스트 어댑터 생성
		adapter = new UserExpandableListAdapter(getContext(), titleList, groups);
		//사용자 확장 리스트 ui 생성
		ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.expandable_user_list);
		listView.setAdapter(adapter);
		//사용자 리스트 아이템 터치 이벤트
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
										View childView,
										int groupPosition,
										int childPosition,
										long id) {
				//사용자 그룹일 경우
				if (groupPosition == 0) {
					//자신의 상태 변경 Dialog 액티비티 표시
					Intent intent = new Intent(getContext(), MyProfileDialogActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					startActivity(intent);
				} else {
					//사용자 상태 변경 Dialog 액티비티 표시
					UserListItem item = (UserListItem) adapter.getChild(groupPosition, childPosition);
					UserInfo userInfo = item.getFriendItem().getFriendUser();
					Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("userCallNumber", userInfo.getUserCallNumber());
					intent.putExtra("isHistory", false);
					startActivity(intent);
				}
				// Shown only when an ad has finished loading. Otherwise no ad appears for this
				// click.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				// false leaves the click unconsumed.
				return false;
			}
		});
		//사용자 리스트 로그 터치 이벤트 처리
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Group headers also fire long clicks; only child rows open the state dialog.
				int itemType = ExpandableListView.getPackedPositionType(id);
				//자식 타입이면
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					//해당 사용자 아이템을 구한다.
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					int childPosition = ExpandableListView.getPackedPositionChild(id);

					final UserListItem item = (UserListItem) adapter.getChild(groupPosition, childPosition);
					FriendItem friendItem = item.getFriendItem();

					CacheManager.getInstance().put(CashKey.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");
					//상태 변경 다이얼로그를 팝업
					UserStateDialog dialog = new UserStateDialog(getContext(), friendItem.getFriendUser().getUserName(),
							new UserStateDialog.UserStateListener() {
								@Override
								public void onHideRequested() {
									changeFriendStatus(item.getFriendItem().getFriendUserCallNumber(), "HIDE", false);
								}

								@Override
								public void onRestoreRequested() {
									changeFriendStatus(item.getFriendItem().getFriendUserCallNumber(), "NORMAL", false);
								}

								@Override
								public void onCutoutRequested() {
									changeFriendStatus(item.getFriendItem().getFriendUserCallNumber(), "CUTOUT", false);
								}
							});

					dialog.show();
					return true;
				}
				return false;
			}
		});

		//딜레이 없이 10초에 1번씩 리스트 UI 업데이트
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, so the adapter call is posted
				// to the main looper.
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		};

		refreshTimer = new Timer();
		// Delay 0 and period 10000 ms: the first refresh runs at once, then one every 10 s until
		// onDestroy cancels the timer.
		refreshTimer.schedule(task, 0, 10000);

		rootView.findViewById(R.id.appbar_option_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//친구 추가 다이얼로그 팝업
				openAddUserDialog(UserListFragment.this);
			}
		});
		//일반 친구목록과 즐겨찾기를 사용자 명으로 정렬
		Collections.sort(normalFriends, userNameComparator);
		// Sorted once after all rows are added, before the adapter refreshes.
		Collections.sort(favorites, userNameComparator);
		adapter.refresh();

		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		// After the timer is cancelled, this drops runnables and messages already queued, so none
		// reach the adapter after destroy.
		handler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		// Posted so the reload runs on the main looper after this callback returns.
		super.onResume();
		//다른 프래그먼트에서 돌아오면 리프레쉬
		handler.post(new UserListProfileNameRunnable(this));
	}
}
