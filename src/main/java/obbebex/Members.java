/*
 * Keeps two maps of UniqueMember objects behind one lock, the monitor of uniqueMembers, which also
 * guards registeredMembers. registeredMembers holds the user's saved list keyed by computer name.
 * It is read from and written back to AppPreferences as a comma-joined string. uniqueMembers holds
 * the members currently shown. It is first seeded with clones of the registered ones keyed by
 * computer name. add re-keys such an entry under the network address identifier once the peer is
 * heard from. Every change to uniqueMembers fires newMember, updateMember or deleteMember to the
 * registered listeners while the lock is still held.
 */
package obbebex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Tool;

/**
 * ユーザリストのデータを管理するクラスです。
 * クライアントと登録されたメンバーのリストを保持するクラスです。
 */
public class Members {
	
	/** ロガー実体. */
    private static final Logger logger = Logger.getLogger(Members.class);
    
    /** 設定を表します。 */
    private AppPreferences pref;
    /** コンピュータ名をキーにした登録済みUniqueMemberのハッシュマップです。 */
    private HashMap registeredMembers;
    /** クライアントに現在存在するUniqueMemberのハッシュマップです。 */
    private HashMap uniqueMembers;
    
    /** ユーザの変更イベントを受けるリスナーです。 */
    private ArrayList listeners;
    
    /** 新しいインスタンスを生成します。
     * @param pref 使用する設定。
     */
    public Members(AppPreferences pref) {
        // The maps must exist before loading, and loading must precede initUniqueMembers so the
        // seeded copies reflect the saved list.
        this.pref = pref;
        this.registeredMembers = new HashMap();
        this.uniqueMembers = new HashMap();
        this.listeners = new ArrayList();
        
        loadRegisteredMembers();
        initUniqueMembers();
    }

    /** 登録済みメンバーの複製でuniqueMembersを初期化する。 */
    public void initUniqueMembers() {
        // Seeds live entries keyed by computer name, not by address; add and register later find
        // them by that key and move or merge them. Clones keep live edits from altering the
        // registry objects that saveRegisteredMembers writes.
        synchronized(uniqueMembers) {
            uniqueMembers.clear();
            Iterator itr = registeredMembers.values().iterator();
            while(itr.hasNext()) {
                UniqueMember um = (UniqueMember) itr.next();
                uniqueMembers.put(um.getComputerName(), um.clone());
            }
            // Holds because registeredMembers is itself keyed by computer name, so no two clones
            // collide.
            assert registeredMembers.size() == uniqueMembers.size();
        }
    }

    /**
     * 自身の状態チェンジに関するイベントを受け取るリスナーを追加します。
     * @param listener リスナー
     */
    public void addListener(MembersListener listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * 自身の状態チェンジに関するイベントを受け取るリスナーを削除します。
     * @param listener リスナー
     */
    public void removeListener(MembersListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * 設定からユーザ登録情報を読み込みます。
     */
    private void loadRegisteredMembers() {
        String reg = pref.getRegisteredMembers();
        // An empty saved string means no registered members, and it is also what
        // saveRegisteredMembers writes for an empty registry.
        if(reg.length() == 0) {
            return;
        }
        
        // Format is entries separated by ',' and fields separated by ':' in the order user name,
        // OS user name, computer name, group, each passed through Tool.decode; entries with fewer
        // than four fields are skipped, extra fields ignored, and a repeated computer name
        // overwrites the earlier entry.
        String[] list = Tool.split(reg, ',', 0);
        for(int i = 0; i < list.length; i++) {
            String[] encoded = Tool.split(list[i], ':', 0);
            if(encoded.length >= 4) {
                UniqueMember member = new UniqueMember(null);
                member.setUserName(Tool.decode(encoded[0]));
                member.setOsUserName(Tool.decode(encoded[1]));
                member.setComputerName(Tool.decode(encoded[2]));
                member.setGroup(Tool.decode(encoded[3]));
                registeredMembers.put(member.getComputerName(), member);
            }
        }
    }

    /** 登録されたユーザの情報を保存する。 */
    public void saveRegisteredMembers() {
        // Joins toEncodedString of each registered member with ',' and no trailing comma, so
        // loadRegisteredMembers can read it back; the lock is taken because it guards
        // registeredMembers as well.
        StringBuffer result = new StringBuffer();
        synchronized(uniqueMembers) {
            Iterator itr = registeredMembers.values().iterator();
            while(itr.hasNext()) {
                UniqueMember um = (UniqueMember) itr.next();
                result.append(um.toEncodedString());
                if(itr.hasNext()) {
                    result.append(',');
                }
            }
        }
        
        pref.setRegisteredMembers(result.toString());
    }

    /**
     * 生存中の登録されたユーザのリスト.
     * @return 生存中の登録されたユーザのリスト
     */
    public List getLivingRegisteredMembers() {
        List list = new ArrayList();
        synchronized(uniqueMembers) {
            Iterator iter = uniqueMembers.values().iterator();
            while(iter.hasNext()) {
                UniqueMember um = (UniqueMember) iter.next();
                // Only entries whose status is not 0 and whose computer name is in the registry
                // are returned.
                if(um.getStatus() != 0 && isRegistered(um)) {
                    list.add(um);
                }
            }
        }
        return list;
    }

    /**
     * 生存中の自分と同じグループのユーザのリスト.
     * @param max 返却するメンバーの最大数。無制限の場合は負数または{@link Integer#MAX_VALUE}。
     * @return 生存中の自分と同じグループのユーザのリスト
     */
    public List getLivingGroupMembers(int max) {
        final List list = new ArrayList();
        
        // A max of 0 returns nothing and any negative max means unlimited; with max 2 the loop
        // stops after the second match, and which two are returned follows HashMap iteration
        // order.
        if(max == 0) {
            return list;
        } else if(max < 0) {
            max = Integer.MAX_VALUE;
        }
        
        final String myGroup = pref.getGroupName();
        // グループ名が設定されてないときは、空のListを返す
        if (myGroup==null || myGroup.length()==0){
            return list;
        }
        
        synchronized(uniqueMembers) {
            int count = 0;
            Iterator itr = uniqueMembers.values().iterator();
            while(itr.hasNext() && count < max) {
                UniqueMember um = (UniqueMember) itr.next();
                // 同じグループが設定されていなければ除外
                if(um.getStatus() != 0 && myGroup.equalsIgnoreCase(um.getGroup())) {
                    list.add(um);
                    ++count;
                }
            }
        }
        return list;
    }

    /**
     * 全ユーザの配列を返す。
     * @return 全ユーザの配列。
     */
    public UniqueMember[] getAllMembers() {
        synchronized(uniqueMembers) {
            // Returns a snapshot array, so later changes to the map do not show in it.
            return (UniqueMember[]) uniqueMembers.values().toArray(new UniqueMember[uniqueMembers.size()]);
        }
    }

    /**
     * ユーザの存在判定。
     * @param identifier 識別子
     * @return 指定された識別子のユーザが存在する場合はtrueを返す。
     */
    public boolean exists(String identifier) {
        synchronized(uniqueMembers) {
        	// Keys are address identifiers for members heard from the network, but computer names
        	// for entries seeded from the registry and not yet seen.
        	return uniqueMembers.containsKey(identifier);
        }
    }

    /**
     * 登録済みユーザの判定。
     * @param um 登録済みユーザのインスタンス
     * @return 登録済みユーザの場合はtrueを返す。
     */
    public boolean isRegistered(UniqueMember um) {
        synchronized(uniqueMembers) {
        	return registeredMembers.containsKey(um.getComputerName());
        }
    }

    /**
     * 指定された識別子のユーザインスタンスを返す。
     * @param identifier 識別子
     * @return 指定された識別子のユーザインスタンス。
     */
    public UniqueMember get(String identifier) {
        synchronized(uniqueMembers) {
        	return (UniqueMember) uniqueMembers.get(identifier);
        }
    }

    /**
     * 登録済みユーザのインスタンスを返す。
     * @param um おなじコンピュータ名であるユーザインスタンス
     * @return 登録済みユーザのインスタンス。
     */
    public UniqueMember getRegistered(UniqueMember um) {
        synchronized(uniqueMembers) {
        	return (UniqueMember) registeredMembers.get(um.getComputerName());
        }
    }

    /**
     * 指定されたユーザを登録します。
     * @param member 登録したいユーザのインスタンス
     */
    public void register(UniqueMember member) {
        // Stores the given object itself in the registry, then looks for a live entry by address
        // identifier and falls back to scanning for the same computer name, which catches
        // registry-seeded entries; nothing is written to preferences here, so
        // saveRegisteredMembers must be called to persist.
        synchronized(uniqueMembers) {
            String computerName = member.getComputerName();
            registeredMembers.put(computerName, member);
            
            String id = member.getIdentifier();
            // get takes the same monitor again; Java monitors are reentrant, so this does not
            // block.
            UniqueMember um = get(id);
            if(um == null) {
                // コンピュータ名で検索
                Iterator itr = uniqueMembers.values().iterator();
                while(itr.hasNext()) {
                    UniqueMember m = (UniqueMember) itr.next();
                    if(m.getComputerName().equals(computerName)) {
                        um = m;
                        break;
                    }
                }
            }
            if(um != null) {
                // 登録済みのユーザ。
                // 既に存在しているユーザモデルを更新するのみ。
                updateRegisteredMember(member, um);
            } else {
                // 新しく登録するユーザ
                um = (UniqueMember) member.clone();
                uniqueMembers.put(id, um);
                notifyListenerToNew(um);
            }
        }
    }

    /**
     * Update registered member.
     * @param editted 編集されたユーザインスタンス
     * @param um 登録されたユーザインスタンス
     */
    private void updateRegisteredMember(final UniqueMember editted, final UniqueMember um) {
        // um != member
        assert um != editted;
        
        // The registered name replaces the live one when the live one is empty, when no messenger
        // reports this member, or when preferences say registered names win; the group follows the
        // same rule below.
        if(um.getUserName() == null
        		|| um.getUserName().length() == 0
        		|| um.getMessengerCount() == 0
				|| pref.useRegisteredUserName()) {
        	
            um.setUserName(editted.getUserName());
        }
        if(um.getGroup() == null
        		|| um.getGroup().length() == 0
				|| um.getMessengerCount() == 0
				|| pref.useRegisteredGroupName()) {
        	
			um.setGroup(editted.getGroup());
		}
        
        notifyListenerToUpdate(um);
    }

    /**
     * ユーザの登録解除。
     * @param member 登録を解除したいユーザインスタンス
     */
    public void unregister(UniqueMember member) {
        // Removes the registry entry, then the live entry only if it has no messengers left; a
        // member still heard on the network stays listed and no event fires for it; finally the
        // reduced registry is saved.
        synchronized(uniqueMembers) {
            // 登録リストから削除
            String computerName = member.getComputerName();
            registeredMembers.remove(computerName);
            
            String id = member.getIdentifier();
            UniqueMember um = get(id);
            if(um != null) {
                // まず、id(アドレス)で見つけてみる
                if(um.getMessengerCount() == 0) {
                    uniqueMembers.remove(id);
                    notifyListenerToDelete(um);
                }
            } else {
                // 見つからなければ、コンピュータ名でもみてみる
                um = get(computerName);
                uniqueMembers.remove(computerName);
                notifyListenerToDelete(um);
            }
            
            saveRegisteredMembers();
        }
    }

    /**
     * 新規ユーザ追加。
     * @param member 追加したいユーザインスタンス
     */
    public void add(Member member) {
        if(logger.isInfoEnabled()) {
        	logger.info(new StringBuffer("start adding member:").append(member).toString());
        }
        String computerName = member.computerName;
        String id = member.getIdentifier();
        synchronized(uniqueMembers) {
        	int regCount = uniqueMembers.size();
            UniqueMember um = get(id);
            if(um != null) {
                // 既にリストにいるユーザの更新
                updateUserAndGroup(member, um);
                assert regCount == uniqueMembers.size();
            } else {
                // コンピュータ名でまず検索
                um = (UniqueMember) uniqueMembers.remove(computerName);
                if(um != null) {
                    uniqueMembers.put(id, um);
                    updateUserAndGroup(member, um);
                } else {
                    um = new UniqueMember(member);
                    uniqueMembers.put(id, um);
                    notifyListenerToNew(um);
                    assert regCount == uniqueMembers.size() - 1;
                }
            }
        }
    }

    /**
     * ユーザ・グループの更新の処理を行います。
     * @param member ユーザ
     * @param um Unique Member
     */
    private void updateUserAndGroup(final Member member, final UniqueMember um) {
        // The messenger is recorded first so getMessengerCount reflects it; the network user name
        // wins unless preferences favour the registered one, and a null group never overwrites the
        // stored group.
        um.addMessenger(member);
        if(!pref.useRegisteredUserName()) {
            um.setUserName(member.userName);
        }
        if(!(member.group == null || pref.useRegisteredGroupName())) {
            um.setGroup(member.group);
        }
        notifyListenerToUpdate(um);
    }

    /** ユーザの削除。<br>
     * @param member 削除したいユーザインスタンス
     */
    public void delete(Member member) {
        // An unknown identifier is ignored. An entry is dropped only when at most one messenger
        // remains and it is not registered; registered members stay in the list after their last
        // messenger leaves, with only the messenger removed and an update fired.
        String id = member.getIdentifier();
        synchronized(uniqueMembers) {
        	int regCount = uniqueMembers.size();
        	if(!exists(id)) {
        		return;
        	}
        	final UniqueMember um = get(id);
        	
        	if(um.getMessengerCount() <= 1 && !isRegistered(um)) {
        		uniqueMembers.remove(id);
        		notifyListenerToDelete(um);
        		assert regCount == uniqueMembers.size() + 1;
        	} else {
        		um.removeMessenger(member);
                notifyListenerToUpdate(um);
                assert regCount == uniqueMembers.size();
        	}
        }
    }

    /**
     * 新規ユーザイベントを全てのリスナーに伝達.
     * @param um ユーザ
     */
    private void notifyListenerToNew(final UniqueMember um) {
        // Listeners run while the listener list and, from every caller here, the uniqueMembers
        // lock are held; a listener that adds or removes listeners from inside the callback
        // changes the ArrayList during iteration and gets ConcurrentModificationException.
        synchronized(listeners) {
            Iterator itr = listeners.iterator();
            while(itr.hasNext()) {
                MembersListener listener = (MembersListener) itr.next();
                listener.newMember(um);
            }
        }
    }

    /**
     * ユーザの更新イベントを全てのリスナーに伝達.
     * @param um 現在のユーザ
     */
    private void notifyListenerToUpdate(final UniqueMember um) {
        synchronized(listeners) {
            Iterator itr = listeners.iterator();
            while(itr.hasNext()) {
                MembersListener listener = (MembersListener) itr.next();
                listener.updateMember(um);
            }
        }
    }

    /**
     * ユーザ削除イベントを全てのリスナーに伝達.
     * @param um 削除されたユーザー
     */
    private void notifyListenerToDelete(final UniqueMember um) {
        synchronized(listeners) {
        	final Iterator itr = listeners.iterator();
            while(itr.hasNext()) {
                final MembersListener listener = (MembersListener) itr.next();
                listener.deleteMember(um);
            }
        }
    }

    /**
     * pref is reported only as present or absent; both maps are printed under the lock so the two
     * are consistent with each other.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer("Members{");
        sb.append("pref ").append((pref == null ? "== null" : "!= null"));
        sb.append(", listeners.size()=").append(listeners.size());
        synchronized(uniqueMembers) {
            sb.append(", registeredMembers=").append(registeredMembers);
            sb.append(", uniqueMembers=").append(uniqueMembers);
        }
        sb.append('}');
        return sb.toString();
    }
}
