/*
 * Runs the server side of a framed binary protocol with gateway devices. Raw bytes from the
 * backend arrive in receivedData and are buffered per connection until whole frames can be cut
 * out. Each frame is then dispatched by its tag byte. A device sits in unverifiedDevices, keyed by
 * connection id, after Hello or HelloTls, and moves into devices, keyed by MAC, after
 * VerifyResponse. A Curve25519 key exchange can come first and switch its control traffic to AES
 * frames wrapped in EncryptedTag. Sessions map numeric ids to senders so that incoming frames and
 * outgoing send calls reach the right device. Block checks, prepared session records and listener
 * notifications are woven into these steps, and purgeDeadDevices, restartDevice, forceUpgrade and
 * destroy tear devices down through removeDevice.
 */
package belrabex;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.PreparedSession;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.BlockedDevice;
import com.weldenor.gdserver.service.HttpProxyVerificationService;
import com.weldenor.gdserver.service.RestProxyService;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.impl.Blockade;
import com.weldenor.gdserver.service.impl.Blockades;
import com.weldenor.gdserver.service.impl.BlockadesManager;
import com.weldenor.util.SharedCache;

import djb.Curve25519;

import belrabex.encryption.EncryptionHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for providing communication services to connections specific to HomeCloud.
 */
@Component
public class GatewayDeviceConnection implements GatewayDeviceConnectionInterface,ServerBackendReceiverInterface {
	private static Logger log = Logger.getLogger(GatewayDeviceConnection.class);

    /**
     * Byte offsets inside every frame header: one cookie byte, one tag byte, a two-byte payload
     * length, a four-byte session id, then the payload from byte 8. createMessage writes this
     * layout and extractMessage reads it back.
     */
    public static final int CookieOffset     = 0;
	public static final int TagOffset        = 1;
	public static final int LengthOffset     = 2;
	public static final int SessionIdOffset  = 4;
	public static final int ValueOffset      = 8;
	public static final int TCPOverUDPTunResp= 17;

	/**
	 * Frame tag values. Only the low byte travels on the wire, because createMessage casts the tag
	 * to byte.
	 */
	public static final int StatusTag        = 0;
	public static final int HelloTag         = 1;
	public static final int VerifyTag        = 2;
	public static final int VerifyResponseTag= 3;
	public static final int KeepAliveTag     = 4;
	public static final int KeepAliveResponseTag = 5;
	public static final int ResetTag         = 6;
	public static final int ForceUpgradeTag  = 7;
	public static final int HelloTlsTag      = 8;
	public static final int VerifyTlsTag     = 9;

	public static final int EncryptedTag     = 10;
	
	public static final int LogsTag          = 20;
	
	public static final int RestProxyRequest = 22;
	public static final int RestProxyResponse= 23;

	public static final int IsRegisteredTag       = 42;
	public static final int IsRegisteredRespTag   = 43;
	public static final int IsNotRegisteredTag    = 44;
	public static final int IsNotRegisteredRespTag= 45;

	public static final int VerifyForwardingTag       = 46;
	public static final int VerifyForwardingRespTag   = 47;
	public static final int SetupForwardingTag        = 48;
	public static final int SetupForwardingStatusTag  = 49;
	public static final int VerifySessionIdTag        = 50;
	public static final int VerifySessionIdRespTag    = 51;
	public static final int RemoveForwardingTag       = 52;
	
	public static final int ExecCmdTag                = 80;
	public static final int ExecOutputTag             = 81;
	public static final int ExecStatusTag             = 82;

	public static final int KeySignRequest            = 96;
	public static final int KeySignResponse           = 97;


	public static final int KeyDecryptRequest          = 98;
	public static final int KeyDecryptResponse         = 99;

	public static final int KeyDhmCalcSecretRequest    = 100;
	public static final int KeyDhmCalcSecretResponse   = 101;	
	
	public static final int KeySignWithHashRequest     = 102;
	public static final int KeySignWithHashResponse    = 103;	
	
	public static final int KeySignHashKeyCurveRequest     = 108;
	public static final int KeySignHashKeyCurveResponse    = 109;	
	
	public static final int KeyECDHCalcSecretRequest   = 110;
	public static final int KeyECDHCalcSecretResponse  = 111;	

	/**
	 * Values above 127 do not fit a signed byte, so the switch in extractMessages matches
	 * EncryptionRequestTag through a byte cast.
	 */
	public static final int EncryptionRequestTag       = 250;
	public static final int EncryptionResponseTag      = 251;
	
    /**
     * Marker that must open every frame. extractMessage restarts the device when a frame starts
     * with any other byte.
     */
    public static final byte Cookie         = (byte)0x97;

	private ServerBackendInterface serverBackend;

    
    /**
     * Last session id handed out. getSessionId advances it only while holding the sessions lock.
     */
    long lastId = 1;
    /**
     * Verified devices keyed by device.mac. Every access synchronizes on the map itself.
     */
    HashMap<String,GatewayDevice> devices = new HashMap<String,GatewayDevice>();
    /**
     * Devices between Hello or EncryptionRequest and VerifyResponse, keyed by the connection's
     * deviceId. Key-only stubs from EncryptionRequest wait here too.
     */
    HashMap<String,GatewayDevice> unverifiedDevices = new HashMap<String,GatewayDevice>();
    /**
     * Per connection, the unparsed tail of received bytes, kept in read mode so the next chunk can
     * be appended. A null value means nothing is pending.
     */
    HashMap<String,ByteBuffer> incomingMessagesBuffer = new HashMap<String,ByteBuffer>();
    /**
     * All live sessions by id. Each one is also listed in its device's own sessions collection, so
     * removeDevice can drop them together.
     */
    HashMap<Long,Session>  sessions = new HashMap<Long,Session>();
    List<GatewayDeviceConnectionListener> listeners = new ArrayList<GatewayDeviceConnectionListener>();
    
    /**
     * Expected as dot-separated integers, at least major and minor. checkVersionNumber parses it
     * for every verified device of type 1.
     */
    @Value("${GDUpdateServer.firmwareVersion:1.1}")
    private String firmwareVersion;
    
    private String restUrl;


	private ServiceFactory serviceFactory;
	
	private DaoFactory daoFactory;
	
	private BlockPeriodCache blockPeriodCache;

	private Blockades blockades;

	private boolean automaticUnblockingEnabled;

    /**
     * Device ids waiting for an EncryptionResponse. The EncryptionRequest handler fills it and
     * signingThread drains it, so signing happens off the receive path.
     */
    private LinkedBlockingQueue<String> signingQueue = new LinkedBlockingQueue<String>();
    private Thread signingThread;
    private BlockadesManager blockadesManager;

	private SessionDao sessionDao;

	/**
	 * Holds at most one pending SessionEntity per MAC, together with its creation time.
	 * prepareSession rejects a differing entity while the stored one is younger than
	 * preparedSessionTimeout.
	 */
	private Map<String, PreparedSession> preparedSessions = new ConcurrentHashMap<String, PreparedSession>();

	/**
	 * A value of zero or below turns purgeDeadDevices off.
	 */
	@Value("${GDConnection.inactivityTimeout[ms]}")
    private Long inactivityTimeout;

	@Value("${GDConnection.preparedSessionTimeout[ms]:10000}")
	private Long preparedSessionTimeout;
    
    @Autowired
    private SharedCache sharedCache;
    
    @Autowired
    @Required
    public void setServerBackend(ServerBackendInterface serverBackend) {
        this.serverBackend = serverBackend;
    }

    @Autowired
    @Required
	public void setServiceFactory(ServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}


    @Autowired
    @Required
	public void setDaoFactory(DaoFactory daoFactory) {
		this.daoFactory = daoFactory;
	}

    @Autowired
    @Required
	public void setBlockPeriodCache(BlockPeriodCache blockPeriodCache) {
		this.blockPeriodCache = blockPeriodCache;
	}

    @Autowired
    @Required
	public void setBlockades(Blockades blockades) {
		this.blockades = blockades;
	}
    
    
    @Autowired
    @Required
    public void setBlockadesManager( BlockadesManager blockadesManager) {
        this.blockadesManager = blockadesManager;
    }

	/**
	 * The URI is built only to check the syntax. A malformed URL throws URISyntaxException before
	 * the field is changed.
	 */
	public void setRestUrl(String restUrl) throws URISyntaxException {
    	new URI(restUrl);
		this.restUrl=restUrl;
	}

    /**
     * Replaces the whole list. The notify methods and addListener/removeListener lock on whichever
     * list is current.
     */
    public void setListeners(List<GatewayDeviceConnectionListener> listeners) {
        this.listeners = listeners;
    }
    
    
    /**
     * Registers a device as verified without going through Hello and VerifyResponse. It replaces
     * any entry with the same MAC.
     */
    public void addVerifiedDevice(String mac,String publicIp,String localIp) {
        GatewayDevice device = new GatewayDevice(mac, publicIp,localIp);
        synchronized(devices) {
            devices.put(mac, device);
        }        
    }

    public void removeVerifiedDevice(String mac) {
        synchronized (devices) {
            devices.remove(mac);
        }
    }

    
    /**
     * Uses the supplied helper and skips initEncryption and initSigningThread, so no key pair is
     * generated and signingThread stays null.
     */
    public GatewayDeviceConnection(EncryptionHelper encryptionHelper) {
    	this.encryptionHelper=encryptionHelper;
    }
    
    /**
     * Starts one background thread that turns each queued device id into an EncryptionResponse
     * frame and sends it. The receive path therefore only has to enqueue.
     */
    private void initSigningThread() {
        signingThread = new Thread(() -> {
            // take the incoming request for signing, until destroy interrupts the thread
            while (true) {
                try {
                    String deviceId =null;
                    try {
                        deviceId = signingQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }

                    // The response holds the server's own public key and its signature, so its
                    // content is the same for every device; only the target id changes.
                    byte[] message=createEncryptionResponseMessage();
                    // Most sends in this class lock on serverBackend, which keeps frames from
                    // different threads from being handed to it at the same time.
                    synchronized (serverBackend) {
                        serverBackend.send(deviceId, message);    
                    }
                } catch (Exception ex) {
                    log.warn("Failed to process encryption message: " + ex.getMessage());
                }
            }
        });
        signingThread.start();
    }

    /**
     * Order matters here. The key pair is generated before anything can sign with it. restUrl is
     * validated and throws on bad syntax. EncryptionHelper then receives a reference to this
     * instance.
     */
    @Autowired
    public GatewayDeviceConnection(@Value("${GDConnection.rsaKeyPath}") String rsaKeyPath,
    		@Value("${GDConnection.rsaCertPath}") String rsaKeyCertPath,
    		@Value("${GDConnection.caCertPath}") String caCertPath,
    		@Value("${GDConnection.restUrl}") String restUrl
    		,@Value("${security.automaticUnblockingEnabled}") boolean automaticUnblockingEnabled) throws URISyntaxException  {
    	initEncryption();
        initSigningThread();
    	setRestUrl(restUrl);
    	encryptionHelper=new EncryptionHelper(this,rsaKeyPath,rsaKeyCertPath,caCertPath);
		this.automaticUnblockingEnabled = automaticUnblockingEnabled;
    }
    
    
    /**
     * Java runs these field initializers before any constructor body, so initEncryption can fill
     * the arrays even though they are declared after the constructors.
     */
    byte[] myPrivateKey = new byte[32];
    byte[] myPublicKey = new byte[32];
    byte[] myPrivateKeyForSigning = new byte[32];

    private EncryptionHelper encryptionHelper;

    /**
     * AES block size in bytes. It is also the length of the IV placed in front of every encrypted
     * frame.
     */
    static final int blockSize = 16;
    
    /**
     * Derives the AES-128 key by taking the first 16 bytes of the Curve25519 shared secret. The
     * input must hold at least 16 bytes, or arraycopy throws.
     */
    static byte[] kdf(byte[] sharedKey) {
    	byte[] hashedKey = new byte[16];
    	System.arraycopy(sharedKey, 0, hashedKey, 0, 16);
    	return hashedKey;
    }

    /**
     * Runs after Spring has injected daoFactory, which is not yet set while the constructor runs.
     */
    @PostConstruct
    private void init(){
    	sessionDao=daoFactory.getSessionDao();
    }
    
    /**
     * Fills a random 32-byte private key. Curve25519.keygen then derives the public key and a
     * separate signing key from it.
     */
    void initEncryption() {
    	SecureRandom rd = new SecureRandom();
    	
    	rd.nextBytes(myPrivateKey);
            Curve25519.keygen(myPublicKey, myPrivateKeyForSigning, myPrivateKey);
    }

    /**
     * Copies the peer key onto the device and computes the Curve25519 shared secret from it and
     * our private key. The first 16 bytes of that secret become the device's AES key. pubkey needs
     * at least as many bytes as device.PublicKey.
     */
    void setOtherPublicKey(GatewayDevice device,byte[] pubkey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        System.arraycopy(pubkey, 0, device.PublicKey, 0, device.PublicKey.length);
     
        Curve25519.curve(device.sharedSecretKey, myPrivateKey, device.PublicKey);
    	byte[] hashedSharedSecretKey = kdf(device.sharedSecretKey);
    	device.secretKey = new SecretKeySpec(hashedSharedSecretKey, "AES");
    }

    /**
     * Output is a fresh random 16-byte IV followed by AES-CBC ciphertext with PKCS5 padding.
     * Example: a 13-byte frame pads to 16 bytes of ciphertext, so 32 bytes are returned.
     */
    byte[] encrypt(GatewayDevice device, byte[] fullMessage) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    	final byte[] iv = new byte[blockSize];
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    	sr.nextBytes(iv);
    	Cipher encCipher = null;

    	// Lookup failures are rethrown as other checked exception types that are already in the
    	// signature.
    	try {
            encCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException e) {
            throw new BadPaddingException();
        }
    	
    	encCipher.init(Cipher.ENCRYPT_MODE,device.secretKey,new IvParameterSpec(iv));
    	byte[] encrypted = encCipher.doFinal(fullMessage);
    	byte[] msg = new byte[encrypted.length+iv.length];
    	System.arraycopy(iv, 0, msg, 0, iv.length);
    	System.arraycopy(encrypted, 0, msg, iv.length, encrypted.length);
    	return msg;
    }

    /**
     * Returns null when the id is found neither among verified nor among unverified devices.
     */
    byte[] encrypt(String deviceId, byte[] message) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    	byte[] encrypted= null;
        GatewayDevice device = findAnyById(deviceId);
        if(device!=null) {
        	encrypted = encrypt(device,message);
        }
        return encrypted;
    }
        
    
    /**
     * Reverses encrypt: the first 16 bytes are the IV and the rest is decrypted with the device
     * key. A wrong key or corrupted data surfaces as BadPaddingException.
     */
    byte[] decrypt(GatewayDevice device, byte[] message) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    	final byte[] iv = new byte[blockSize];
    	System.arraycopy(message, 0, iv, 0, iv.length);
    	Cipher decCipher = null;
    	
    	try {
            decCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException e) {
            throw new BadPaddingException();
        }
    	
    	decCipher.init(Cipher.DECRYPT_MODE,device.secretKey,new IvParameterSpec(iv));
    	return decCipher.doFinal(message,iv.length,message.length-iv.length);
    }

    byte[] decrypt(String deviceId, byte[] message) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    	byte[] decrypted = null;
        GatewayDevice device = findAnyById(deviceId);
        if(device!=null) {
        	decrypted = decrypt(device, message);
        }
        return decrypted;
    }
    
    /**
     * Returns the internal array itself, so callers must not modify it.
     */
    byte[] getPublicKey() {
    	return myPublicKey;
    }
    
    /**
     * Only verified devices can own sessions. An unknown id returns 0, a value getSessionId never
     * produces because it increments before each check. The new session is entered both in the
     * global map and in the device's list, under separate locks.
     */
    @Override
    public long createSession(String deviceId,SenderInterface sender) {
        GatewayDevice device=null;
        synchronized (devices) {
            device = devices.get(deviceId);
        }
        if (device==null) {
            log.info("cannot create session on not connected device "+deviceId);
            return 0;
        }
        long result =getSessionId();
        Session session =new Session(deviceId,sender);
        synchronized (sessions) {
            sessions.put(result,session);
        }
        synchronized (device.sessions) {
            device.sessions.add(session);
        }
        return result;
    }

    /**
     * Scans upward from the last id for one that is not in sessions. Because lastId only changes
     * under the sessions lock, concurrent callers get distinct values. Example: with lastId 5 and
     * ids 6 and 7 taken, the loop tries 6 and 7 and returns 8.
     */
    private long getSessionId() {
        // This local copy carries the chosen id out of the synchronized block.
        long lastId=0;
        synchronized (sessions) {
            Set<Long> currentSessionIds = sessions.keySet();
            while (true) {    
                this.lastId++;
                if (currentSessionIds.contains(this.lastId)==false) break;
                // wrap around when id 0xFFFFFF is already taken
                if (this.lastId==0xFFFFFF) this.lastId=0;
            }    
            lastId=this.lastId;
        }
        return lastId;
    }
    
    @Override
    public void destroySession(long sessionId) {
        // Removes the session from the global map first, then from the owning device's list if
        // that device is still verified.
        Session session=null;
        synchronized (sessions) {
            session = sessions.remove(sessionId);    
        }
        // unknown, or already removed with its device
        if (session == null) {
            return;
        }
        GatewayDevice device = null;
        synchronized (devices) {
            device = devices.get(session.deviceId);
        }
        if (device!=null) {
            synchronized (device.sessions) {
                device.sessions.remove(session);    
            }
        }
    }
    
    public int countDevices() {
        synchronized(devices) {
            return devices.size();
        }
    }
    
    @Override
    public GatewayDevice findById(String id) {
        synchronized (devices) {
          return devices.get(id);
        }
    }

    /**
     * Checks verified devices first, so a verified entry wins over an unverified one with the same
     * key.
     */
    public GatewayDevice findAnyById(String id) {
    	GatewayDevice device=null;
        synchronized (devices) {
          device=devices.get(id); 
          
        }
        if (device==null) {
        	synchronized(unverifiedDevices) {
        		device=unverifiedDevices.get(id);
        	}
        }
        return device;
    }

    
    /**
     * Returns WrongSessionID for an unknown id. For a device with an encrypted control connection,
     * the whole frame is encrypted and sent inside an EncryptedTag frame whose own session id is
     * 0. The tag check stops that wrapper from being wrapped again.
     */
    @Override
    public GDErrorCode send(int tag,long sessionId, byte[] data) {
    	log.trace("start send(tag="+tag+", sessionId="+sessionId+", data with size="+((data==null) ? "null" : data.length)+")");
        Session session;
        synchronized(sessions) {
            session = sessions.get(sessionId);
            if (session == null)
                return GDErrorCode.WrongSessionID;
        }
        byte[] message = createMessage(tag, sessionId, data);
        GatewayDevice device = findAnyById(session.deviceId);
        if(device!=null && device.encryptedControlConnection==true && tag!=EncryptedTag) {
        	try {
	        	message = encrypt(device,message);
	        	return sendSimple(EncryptedTag,session.deviceId,message);
        	} catch (Exception e) {
				log.warn("cannot encrypt message: "+e.getMessage());
				return GDErrorCode.Error;
			}
        } else {
        	synchronized(serverBackend) {
        		serverBackend.send(session.deviceId, message );
        	}
        }
        return GDErrorCode.NoError;
    }

    @Override
    public GDErrorCode sendSimple(int tag,String deviceId,byte[] data) {
        return sendSimple(tag, deviceId, "0", data);
    }
    
    @Override
    public GDErrorCode sendSimple(int tag,String deviceId,String sessionId, byte[] data) {
        // The session id string must parse as a long, or NumberFormatException escapes.
        // createMessage then cuts the value to 32 bits.
        byte[] message = createMessage(tag, Long.parseLong(sessionId), data);
        GatewayDevice device = findAnyById(deviceId);
        if(device!=null && device.encryptedControlConnection==true && tag!=EncryptedTag) {
        	try {
            	message = encrypt(device,message);
            	return sendSimple(EncryptedTag,deviceId,message);
        	} catch (Exception e) {
				log.warn("cannot encrypt message: "+e.getMessage());
				return GDErrorCode.Error;
			}
        } else {
        	synchronized(serverBackend) {
        		serverBackend.send(deviceId, message );
        	}
        }
        return GDErrorCode.NoError;
    }

    @Override
    public GDErrorCode sendSimpleWithoutSession(int tag, String deviceId, byte[] data) {
    	// Takes a fresh id from the session counter without entering any session under it.
    	return sendSimple(tag,deviceId,Long.toString(getSessionId()),data);
    }

    
    /**
     * Builds the header plus payload. The length goes into two bytes, the last two of
     * Utility.intToByteArray's array, and the session id into four bytes after a cast to int.
     * Example: tag 4 with 3 data bytes gives an 11-byte frame: cookie at 0, tag at 1, length at
     * 2-3, id at 4-7, data at 8-10.
     */
    private static byte[] createMessage(int tag,long sessionId, byte[] data) {
    	// A null payload yields an 8-byte frame with only the header.
    	int length = data==null ? 0 : data.length;
        byte[] message = new byte[ValueOffset+length];
        message[CookieOffset] = Cookie;
        message[TagOffset] = (byte) tag;
        byte [] lengthAsArray = Utility.intToByteArray(length);
        message[LengthOffset] = lengthAsArray[2];
        message[LengthOffset+1] = lengthAsArray[3];
        byte [] sessionIdArray = Utility.intToByteArray((int)sessionId);
        for (int i=0;i<4;i++)
            message[SessionIdOffset+i] = sessionIdArray[i];
        if (data!=null) {
                System.arraycopy(data, 0, message, ValueOffset, length);
        }
        return message;
    }

 
    /**
     * Appends the chunk to any leftover bytes for this connection and parses as many whole frames
     * as possible. The unparsed tail, or null, is stored for the next call. The incoming data is
     * expected in write mode, since it is flipped here before being read.
     */
    @Override
    public void receivedData(String publicIp,String deviceId,ByteBuffer data) {
        log.trace("start receivedData(publicIp="+publicIp+", deviceId="+deviceId+", data="+data+")");
        ByteBuffer buffer;
        synchronized (incomingMessagesBuffer) {
            buffer = incomingMessagesBuffer.get(deviceId);
        }
        
        if (buffer==null) {
            buffer = data;
        } else {
            // Only the new chunk is flipped. The stored leftover is already in read mode, and put
            // copies each buffer from its position to its limit.
            data.flip();
            
            ByteBuffer joinedBuffers = ByteBuffer.allocate(buffer.remaining()+data.remaining());
            joinedBuffers.put(buffer);
            joinedBuffers.put(data);
            buffer = joinedBuffers;
        }
        // Both branches end with a buffer whose position marks the end of the written bytes, so
        // flip makes all of them readable.
        buffer.flip();
    	ByteBuffer remainingBuffer = extractMessages(buffer, deviceId, publicIp);
        synchronized (incomingMessagesBuffer) {
            // extractMessages returns null when every byte was used, which empties this entry.
            incomingMessagesBuffer.put(deviceId, remainingBuffer);
        }
    }
    
    /**
     * Records a SessionEntity for the MAC and returns it. An earlier record older than
     * preparedSessionTimeout is dropped. A younger one that differs from the new entity makes this
     * method throw. Example: with a 10000 ms timeout, a record made 12000 ms ago is replaced, but
     * one made 4000 ms ago must be equal. An equal or stale record is overwritten with a fresh
     * timestamp.
     */
    public SessionEntity prepareSession(GatewayDevice device, String restUrl, boolean connected, Boolean registered) {
        SessionEntity session = new SessionEntity();
        session.setPublicIp(device.getPublicIpAddress());
        session.setLocalIp(device.getLocalIpAddress());
        session.setSerialNumber(device.getSerialNumber());
        session.setServerUrl(restUrl);
        session.setRegistered(registered);
        PreparedSession oldPreparedSession = preparedSessions.get(device.getMac());
        if(oldPreparedSession!=null) {
        	if(oldPreparedSession.getCreateDate().getTime()+preparedSessionTimeout<System.currentTimeMillis()) {
        		log.trace("PreparedSession is to old: mac="+device.getMac()+",session createDate="+oldPreparedSession.getCreateDate());
        		preparedSessions.remove(device.getMac());
        	} else {
        		if(!session.equals(oldPreparedSession.getSessionEntity())) {
        			String err = "Session with mac: "+device.getMac()+" is already prepered. OldSession:"+oldPreparedSession+", newSession:"+session;
    				log.warn(err);
    				throw new RuntimeException(err);
        		}
        	}
        }
        preparedSessions.put(device.getMac(), new PreparedSession(session));
        return session;
    }
    
    /**
     * Removes and returns the pending entity, or returns null when none is stored for the MAC.
     */
    public SessionEntity takePreparedSession(String mac) {
    	PreparedSession preparedSession=preparedSessions.remove(mac);
    	return preparedSession!=null ? preparedSession.getSessionEntity() : null;
    }
    
    /**
     * Loads the stored session for the MAC and carries its registered flag into a new prepared
     * one. If a verified device with that MAC already exists, BlockadesManager decides whether the
     * new connection is valid. If it is not, the prepared record is withdrawn and a
     * RuntimeException aborts the caller's Hello handling.
     */
    private void prepareAndValidateSession(GatewayDevice gatewayDevice) {
    	String mac = gatewayDevice.getMac();
    	SessionEntity oldSession = sessionDao.get(mac);
        SessionEntity newSession = prepareSession(gatewayDevice, restUrl, true,oldSession!=null ? oldSession.getRegistered() : null);

		boolean contains=false;
		synchronized (devices) {
			contains=devices.containsKey(mac);
		}
		if(contains) {
			boolean newSessionIsValid=blockadesManager.validateSession(mac, oldSession, newSession);
			if(!newSessionIsValid) {
				takePreparedSession(mac);
				String err = "Device with mac: "+mac+" is already connected. Dropping new connection. OldSession:"+oldSession+", newSession:"+newSession;
				log.warn(err);
				throw new RuntimeException(err);
			}
		}
    }
    

    /**
     * Dispatches each complete frame by tag until extractMessage returns null. It then returns the
     * buffer if bytes are left, or null otherwise. EncryptedTag payloads are decrypted and fed
     * back into this method recursively, and the return value of that inner call is not kept.
     */
    private ByteBuffer extractMessages(ByteBuffer buffer, String deviceId, String publicIp) {

    	Message message = null;
    	
    	log.trace("Before while loop");
        while( (message=extractMessage(buffer,deviceId))!=null ) {

        	log.trace("GDC got tag: "+message.tag+", sessionId: "+message.sessionId+". len: "+message.data.length);
			switch (message.tag) {
			// First step of the encrypted handshake. The 32-byte peer key yields a stub device
			// that holds only the shared key, parked under the connection id until Hello arrives.
			// The signed server key is queued for signingThread.
			case (byte) EncryptionRequestTag: {
				byte[] publicKey = new byte[32];
				GatewayDevice stubDevice = GatewayDevice.createStub();
				try {
					// A payload shorter than 32 bytes throws here and lands in the catch, which
					// drops the connection.
					System.arraycopy(message.data, 0, publicKey, 0, publicKey.length);
					setOtherPublicKey(stubDevice, publicKey);
					scheduleEnryptionResponseMessage(deviceId);
					stubDevice.encryptedControlConnection=true;
					synchronized(unverifiedDevices) {
						unverifiedDevices.put(deviceId,stubDevice);
					}
				} catch (Exception e) {
					log.debug("error processing EncryptionRequest from device "+deviceId+"/"+publicIp+": "+e.getMessage());
					removeDevice(deviceId);
				}
				log.info("Got EncryptionRequest from IP: " + publicIp);
				break;
			}

			case HelloTag:
				try {
					// Hello payload layout: MAC in bytes 0-5, local IPv4 in 6-9, services at 10,
					// salt at 14-29, version major and minor at 30 and 31, build at 32-33, type at
					// 34, hash at 35, and optional fields from 36.
					String mac = Utility.byteArrayToHexString(message.data, 0, 6, ":");
					String localIp = Utility.byteArrayToString(message.data, 6, 4, ".");
					//
					// begin of extraction of HA-ID or serial number
					//
					int upnpPortPos = -1;
					boolean usesMacAsId = true;
					String serialNumber = null;

					// An all-zero MAC means the device identifies itself by a textual ID instead.
					// The ID's length byte sits at 36 and the ID follows from 37.
					if (mac.equals("00:00:00:00:00:00")) {
						// zero MAC: packet carries the HA-ID and the serial number
						if (message.data.length < 38) {
							// packet too short to contain the HA-ID field
							log.warn(String.format("Device at IP %s didn't send HA-ID", publicIp));
							removeDevice(deviceId);
							break;
						}
						int deviceIdLength = Utility.byteArrayToInt(message.data, 36, 1);
						if (deviceIdLength > 0) {
							mac = Utility.byteArrayASCIIToString(message.data, 37, deviceIdLength);
						}
						// Example: an ID length of 10 puts the serial length byte at 47. With
						// serial ABC it holds 3, the serial spans 48-50, and the UPnP port is read
						// from 51-52, since 1 + 37 + 10 + 3 = 51.
						serialNumber = getSerialNumber(message, 37 + deviceIdLength);
						int serialNumberLength = serialNumber==null ? 0 : serialNumber.length();
						upnpPortPos = 1 + 37 + deviceIdLength + serialNumberLength;
						// A port position past the payload means no port was sent, and portNo
						// becomes -1 further down.
						if (upnpPortPos >= message.data.length)
							upnpPortPos = -1;
						usesMacAsId = false;
					} else { // MAC is used as ID, serial number is optional
						// Only payloads longer than 36 bytes can carry the optional serial length
						// byte at 36.
						if (message.data.length > 36) {
							serialNumber = getSerialNumber(message, 36);
							int serialNumberLength = serialNumber==null ? 0 : serialNumber.length();
							upnpPortPos = 1 + 36 + serialNumberLength;
							if (upnpPortPos >= message.data.length)
								upnpPortPos = -1;
						}
					}
					//
					// end of extraction of HA-ID or serial number
					//

					//
					// begin of extraction  of rest of data from hello packet
					//
					byte supportedServices = (byte) Utility.byteArrayToInt(message.data, 10, 1);
					byte[] salt = new byte[16];
					System.arraycopy(message.data, 14, salt, 0, 16);
					byte versionMajor = (byte) Utility.byteArrayToInt(message.data, 14 + 16, 1);
					byte versionMinor = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 1, 1);
					short buildNo = (short) Utility.byteArrayToInt(message.data, 14 + 16 + 2, 2);
					byte deviceType = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 4, 1);
					byte deviceHash = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 5, 1);
					// Example: an upnpPortPos of 51 reads bytes 51-52 as the port, while a
					// position of -1 gives port -1.
					short portNo = upnpPortPos <= 0 ? -1 : (short) Utility.byteArrayToInt(message.data, upnpPortPos, 2);
					//
					// end extraction  of rest of data from hello packet
					//

					log.trace("Hello message: mac=" + mac + " publicIP: " + publicIp + " port: " + portNo);

					GatewayDevice device = new GatewayDevice(mac, publicIp, localIp, versionMajor, versionMinor, buildNo, deviceType, deviceHash,
							supportedServices, serialNumber);
					device.setUpnpPort(portNo);
					device.setUpnpFirstPort(true);
					device.setUsesMacAsId(usesMacAsId);

					// Throws on a conflicting prepared session or a rejected duplicate connection.
					// The catch below turns that into removeDevice.
					prepareAndValidateSession(device);
					synchronized (unverifiedDevices) {
						// A stub left by EncryptionRequest hands over its peer key and encrypted
						// flag. The new device then repeats the key derivation from the stored
						// public key.
						GatewayDevice stubDevice = unverifiedDevices.remove(deviceId);
						if (stubDevice != null) {
							setOtherPublicKey(device, stubDevice.PublicKey);
							device.encryptedControlConnection = stubDevice.encryptedControlConnection;
						}
						// From version 3.9 on, bytes 14-17, which also begin the salt, are read as
						// the IPv4 address the device reports.
						if (isReportedIpSupported(device)) {
							String reportedIpAddress = Utility.byteArrayToString(message.data, 14, 4, ".");
							device.reportedIpAddress = reportedIpAddress;
							log.debug("Received reported IP address: " + reportedIpAddress + " for device: " + device.mac);
						}
						// Replaces the stub under the same connection id until VerifyResponse
						// arrives.
						unverifiedDevices.put(deviceId, device);
					}
					synchronized (serverBackend) {
						// Encrypted devices get a VerifyTag frame wrapped in an EncryptedTag
						// frame. Others get a plain frame carrying the salt, which is signed for
						// version 2.6 and newer.
						if (device.encryptedControlConnection) {
							serverBackend.send(deviceId, createEncryptedVerifyMessage(device));
							log.info("Got Encrypted Hello from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
						} else {
							serverBackend.send(deviceId, createVerifyMessage(versionMajor, versionMinor, salt));
							log.info("Got hello from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
						}
					}
				} catch (Exception e) {
					log.warn(String.format("Error processing Hello packet from device %s/%s: %s", deviceId, publicIp, e.getMessage()));
					removeDevice(deviceId);
					break;
				}
				break;

			// Completes verification: the device leaves unverifiedDevices and is stored in devices
			// under its MAC. Without a pending unverified entry, the frame is ignored.
			case VerifyResponseTag: {
				GatewayDevice device = null;
				synchronized (unverifiedDevices) {
					device = unverifiedDevices.remove(deviceId);
				}
				if (device == null) {
					log.debug("Processing of tag "+message.tag+" aborted due to missing unverified device ("+deviceId+")");
					break;
				}
				// Drops leftover bytes under both the connection id and the MAC. receivedData
				// stores this call's tail again once extractMessages returns.
				synchronized (incomingMessagesBuffer) {
					incomingMessagesBuffer.remove(deviceId);
					incomingMessagesBuffer.remove(device.mac);
				}
				synchronized (devices) {
					devices.put(device.mac, device);
				}
				// A reported address replaces the observed public IP, unless it is 0.0.0.0. It is
				// also copied into the prepared session for this MAC.
				if (isReportedIpSupported(device) && device.reportedIpAddress != null && !"0.0.0.0".equals(device.reportedIpAddress)) {
					log.info("Changing public IP address to reported IP address: " + device.publicIpAddress + " -> " + device.reportedIpAddress + " for device: " + device.mac);
					device.publicIpAddress = device.reportedIpAddress;
					PreparedSession preparedSession = preparedSessions.get(device.mac);
					if(preparedSession!=null) {
						log.trace("Changing publicIp in preparedSession: mac="+device.mac+",publicIpAddress="+device.publicIpAddress);
						preparedSession.getSessionEntity().setPublicIp(device.publicIpAddress);
					} else {
						log.warn("No prepared session found: mac="+device.mac+",publicIpAddress="+device.publicIpAddress);
					}
				}
				synchronized (serverBackend) {
					serverBackend.deviceVerified(deviceId, device.mac);
				}
				log.info("Device verified: " + device.mac + " IP: " + device.publicIpAddress);
				// Devices identified by MAC get the MAC as their serial number, so the automatic
				// unblocking below has one to use.
				if (device.usesMacAsId()) {
					log.debug("Device " + device.mac + " uses its ID as serial number.");
					device.setSerialNumber(device.mac);
				}
				// Listeners and the firmware check run only for unblocked devices. isRegistered
				// below also returns false while a block is ongoing, so a blocked device gets none
				// of the follow-up steps.
				if (isDeviceBlocked(device.mac) == false) {
					handleAutomaticUnblocking(device);
					notifyListenersConnected(device);
					checkVersionNumber(device);
				} else {
					// Device already blocked. Skipping further actions.
					log.info(String.format("Verified device %s is blocked, silently ignoring.", device.mac));
				}
				
				// A port taken from Hello starts forwarding verification for registered devices,
				// using a new id from the session counter. On failure the device is sent a
				// one-byte reply of value 2.
				if (device.getUpnpPort() > 0 && isRegistered(device.mac)) {
					try {
						serviceFactory.getUpnpPortForwardingServiceImpl().verifyForwarding(device, getSessionId(), device.getUpnpPort());
					} catch (Exception e) {
						log.debug("Exception in requesting forwarding verification: " + e.getMessage());
						ByteBuffer replyBuffer = ByteBuffer.allocate(1);
						replyBuffer.put((byte) 2);
						sendSimpleWithoutSession(VerifyForwardingRespTag, deviceId, replyBuffer.array());
					}
				}
				break;
			}

			case KeepAliveTag:
				processKeepAlive(deviceId);
				break;

			// Same field layout as Hello up to byte 35, followed by the device's 32-byte public
			// key at 36-67. No serial number or port is parsed.
			case HelloTlsTag: {
				String mac = Utility.byteArrayToHexString(message.data, 0, 6, ":");
				String localIp = Utility.byteArrayToString(message.data, 6, 4, ".");
				byte supportedServices = (byte) Utility.byteArrayToInt(message.data, 10, 1);
				byte[] salt = new byte[16];
				System.arraycopy(message.data, 14, salt, 0, 16);
				byte versionMajor = (byte) Utility.byteArrayToInt(message.data, 14 + 16, 1);
				byte versionMinor = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 1, 1);

				short buildNo = (short) Utility.byteArrayToInt(message.data, 14 + 16 + 2, 2);

				byte deviceType = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 4, 1);
				byte deviceHash = (byte) Utility.byteArrayToInt(message.data, 14 + 16 + 5, 1);

				byte[] publicKey = new byte[32];
				System.arraycopy(message.data, 14 + 16 + 6, publicKey, 0, 32);

				GatewayDevice device = new GatewayDevice(mac, publicIp, localIp, versionMajor, versionMinor, buildNo, deviceType, deviceHash,
						supportedServices, null);

				// This call is outside any try, so a rejection from prepareAndValidateSession
				// propagates out of extractMessages and receivedData.
				prepareAndValidateSession(device);
				synchronized (unverifiedDevices) {
					unverifiedDevices.put(deviceId, device);
				}
				try {
					setOtherPublicKey(device, publicKey);
				} catch (Exception e) {
					log.warn("error setting public key of device " + mac + ": " + e.getMessage());
					removeDevice(deviceId);
				}
				synchronized (serverBackend) {
					serverBackend.send(deviceId, createVerifyTlsMessage(versionMajor, versionMinor, salt));
				}
				log.info("Got hellotls from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
				// Setting this flag makes later send and sendSimple calls wrap this device's
				// frames in EncryptedTag.
				device.encryptedControlConnection = true;
				break;
			}

			// Decrypts with the key of the device under this connection id and parses the
			// plaintext as further frames. If no device is known, decrypt returns null and
			// wrapping it throws, so that case also ends in removeDevice like any other failure.
			case EncryptedTag: {
				byte[] decrypted;
				try {

					decrypted = decrypt(deviceId, message.data);
					ByteBuffer decBuf = ByteBuffer.wrap(decrypted);
					extractMessages(decBuf, deviceId, publicIp);
				} catch (Exception e) {
					log.info(String.format("Cannot decrypt message from device %s/%s: %s (probably a load balancer check)", deviceId, publicIp,
							e.getMessage()));
					removeDevice(deviceId);
				}
				break;
			}

			case LogsTag: {
				String logs = Utility.byteArrayASCIIToString(message.data);
				notifyListenersReceivedLogs(deviceId, logs);
				break;
			}

			// Payload: a two-byte request id followed by the path as text. The request goes to
			// RestProxyService, with this object as the channel for the reply.
			case RestProxyRequest:
				if (isDeviceBlocked(deviceId)) {
					log.debug("Processing of tag " + message.tag + " aborted due to device " + deviceId + " being blocked.");
					break;
				}
				if (message.length < 2) {
					log.debug("Processing of tag " + message.tag + " aborted due to too short payload (" + message.length + ")");
					break;
				}
				byte[] pathBytes = new byte[message.data.length - 2];
				ByteBuffer messageBuffer = ByteBuffer.wrap(message.data);
				short id = messageBuffer.getShort();
				messageBuffer.get(pathBytes);

				RestProxyService service = serviceFactory.getRestProxyService();
				service.sendRequest(deviceId, id, new String(pathBytes), this);
				break;

			
			// Payload starts with a two-byte port. Only a verified device may ask, and its
			// first-port flag is cleared to mark that this port did not come from Hello.
			case VerifyForwardingTag: 
				if(isDeviceBlocked(deviceId)) {
					log.debug("Processing of tag "+message.tag+" aborted due to device "+deviceId+" being blocked.");
					break;
				}
				if(message.length<2) {
					log.debug("Processing of tag "+message.tag+" aborted due to too short payload ("+message.length+")");
					break;
				}
				GatewayDevice device=null;
                synchronized (devices) {
                    device = devices.get(deviceId);
                }
                if(device==null) {
					log.debug("Processing of tag "+message.tag+" aborted due to missong device ("+deviceId+")");
                	break;
                }
                device.setUpnpFirstPort(false);
				short portNo = (short)Utility.byteArrayToInt(message.data,0,2);
				// Zero or negative ports, and unregistered devices, get no reply at all.
				if (portNo>0 && isRegistered(device.mac)) {
			 		try {
						serviceFactory.getUpnpPortForwardingServiceImpl().verifyForwarding(device,message.sessionId,portNo);
					} catch (Exception e) {
						log.debug("Exception in requesting forwarding verification: "+e.getMessage());
						ByteBuffer replyBuffer = ByteBuffer.allocate(1);replyBuffer.put((byte)2);
						sendSimpleWithoutSession(VerifyForwardingRespTag, deviceId, replyBuffer.array());
					}
				}
				break;
				
			case VerifySessionIdTag:
				if(isDeviceBlocked(deviceId)) {
					log.debug("Processing of tag "+message.tag+" aborted due to device "+deviceId+" being blocked.");
					break;
				}
				messageBuffer = ByteBuffer.wrap(message.data);

				// get session id; the two bytes after it are the ID flag and the ID length
				short sessionIdLen = message.length < 2 ? -1 : messageBuffer.getShort();
				// The +2 makes sure the flag byte and the ID length byte follow the session id.
				// Example: a 20-byte payload leaves 18 bytes after the length field, so a length
				// of 16 passes and 17 fails.
				if (sessionIdLen < 0 || sessionIdLen + 2 > messageBuffer.remaining()) {
					log.debug("Processing of tag "+message.tag+" aborted due to a wrong session id length ("+sessionIdLen+")");
					break;
				}
				byte[] sessionIdArray = new byte[sessionIdLen];
				messageBuffer.get(sessionIdArray, 0, sessionIdLen);

				boolean ldIdIsGcId = messageBuffer.get() == 1;
				byte ldIdLen = messageBuffer.get();
				// A negative byte, meaning a length byte above 127, is rejected as well.
				if (ldIdLen < 0 || ldIdLen > messageBuffer.remaining()) {
					log.debug("Processing of tag "+message.tag+" aborted due to a wrong ID length ("+ldIdLen+")");
					break;
				}
				byte[] ldIdArray = new byte[ldIdLen];
				messageBuffer.get(ldIdArray, 0, ldIdLen);

				// Whichever ID is absent is passed as the string 0.
				String gcId = "0", ldId = "0";
				if(ldIdIsGcId) {
					gcId = new String(ldIdArray);
				} else {
					ldId = new String(ldIdArray);
				}

				HttpProxyVerificationService verificationService = serviceFactory.getHttpVerificationService();
				verificationService.verify(deviceId, message.sessionId, gcId, ldId, new String(sessionIdArray), this);
				break;

			// Key operation requests are handed to EncryptionHelper together with their tag and
			// session id.
			case KeySignRequest:
			case KeyDecryptRequest:
			case KeyDhmCalcSecretRequest:
			case KeySignWithHashRequest:
			case KeySignHashKeyCurveRequest:
			case KeyECDHCalcSecretRequest:
				if(isDeviceBlocked(deviceId)) {
					log.debug("Processing of tag "+message.tag+" aborted due to device "+deviceId+" being blocked.");
					break;
				}
				encryptionHelper.receivedData(deviceId, message.tag, message.sessionId, message.data);
				break;

			// Remaining tags belong to sessions. The frame goes to the sender registered for its
			// session id, if there is one.
			default: {
				if(isDeviceBlocked(deviceId)) {
					log.debug("Processing of tag "+message.tag+" aborted due to device "+deviceId+" being blocked.");
					break;
				}
				Session session = null;
				synchronized (sessions) {
					session = sessions.get(message.sessionId);
				}
				if (session != null && session.sender != null)
					session.sender.receivedData(deviceId, message.tag, message.sessionId, message.data);
				else
					log.info(String.format("Unrecognized tag %s from device %s, no session ID in message, ignoring message", message.tag, deviceId));
				break;
			}
			}
        }
        return buffer.remaining() > 0 ? buffer : null;
    }

    /**
     * Runs only when the feature is enabled and the device has a serial number. It then passes the
     * MAC and serial to blockades.releaseSerialNumber.
     */
    private void handleAutomaticUnblocking(GatewayDevice device) {
		if ( !automaticUnblockingEnabled ) {
			log.debug("Automatic unblocking disabled, skipping.");
			return;
		}
		
		String serialNumber = device.getSerialNumber();
		if ( serialNumber == null ) {
			log.debug("Device " + device.mac + " has no serial number, skipping automatic unblocking.");
			return;
		}
		log.debug("Handling automatic unblocking for SN " + serialNumber + " (device " + device.mac + ")");
		blockades.releaseSerialNumber(device.mac, serialNumber);
	}

	/**
	 * Reads a one-byte length at pos and that many ASCII bytes after it. A zero length gives null,
	 * and reading past the payload also gives null instead of failing the whole Hello.
	 */
	private String getSerialNumber(Message message, int pos) {
		try {
			int snLen = Utility.byteArrayToInt(message.data, pos, 1);
			return snLen > 0 ? Utility.byteArrayASCIIToString(message.data, pos + 1, snLen) : null;
		} catch (ArrayIndexOutOfBoundsException e) {
			log.debug("Cannot extract serial number from hello packet, assumig old GC version.");
			return null;
		}
	}

	public boolean isDeviceBlocked(String deviceId) {
    	return blockades.isBlockOngoing(deviceId);
	}

	/**
	 * LinkedBlockingQueue created without a capacity never makes put wait, so this returns at
	 * once.
	 */
	private void scheduleEnryptionResponseMessage(String deviceId) throws InterruptedException {
		signingQueue.put(deviceId);
	}

	/**
	 * True for 3.9 and newer. Example: 4.0 and 3.9 qualify, 3.8 does not.
	 */
	private boolean isReportedIpSupported(GatewayDevice device) {
		return device.versionMajor > 3 || (device.versionMajor == 3 && device.versionMinor >= 9);
	}
    
    /**
     * Packs major into the high 32 bits and minor into the low 32 bits, so a single comparison
     * orders versions. Example: 2.10 ranks above 2.6 because 10 > 6, and 3.0 ranks above both.
     */
    private byte[] createVerifyMessage(int major,int minor,byte[] salt) {
		byte[] msg = null;
		// the salt is signed only for clients of version 2.6 and newer
		long version = ( (long)major << 32 ) | minor; 
		long versionMin = ( (long)2 << 32 ) | 6;
		
		if (version >= versionMin) {
    		msg = createMessage(VerifyTag,0,signMessage(salt));
    	} else {
    		log.debug("to old version of client, not signing salt");
    		msg = createMessage(VerifyTag,0,salt);
    	}
    	return msg;
    }
    
    /**
     * Layout: signed salt, then the server public key. For clients 3.3 and newer these are
     * followed by the key certificate length and the CA certificate length as four-byte ints, then
     * both certificates. dataSize adds exactly these parts.
     */
    private byte[] createVerifyTlsMessage(int major,int minor,byte[] salt) {
    	byte[] pk     = getPublicKey();
    	byte[] signedSalt = signMessage(salt);
    	boolean needsCertificates = needsCertificatesForVersion(major,minor);
    	int dataSize = signedSalt.length + pk.length;
    	if (needsCertificates) {
    		dataSize += 4 + encryptionHelper.getKeyCertLength() + 4 + encryptionHelper.getCaCertLength();
    	}
    	byte[] data = new byte[dataSize]; 
    	ByteBuffer outputBuffer = ByteBuffer.wrap(data);
    	outputBuffer.put(signedSalt);
    	outputBuffer.put(pk);
    	if (needsCertificates) {
    		outputBuffer.putInt(encryptionHelper.getKeyCertLength());
    		outputBuffer.putInt(encryptionHelper.getCaCertLength());
    		outputBuffer.put( encryptionHelper.getKeyCert());
    		outputBuffer.put( encryptionHelper.getCaCert());
    	}
    	return createMessage(VerifyTlsTag,0,data);
    }

    /**
     * Payload is 32 zero bytes plus the same optional certificate block as the TLS variant. The
     * VerifyTag frame is encrypted for the device and wrapped in an EncryptedTag frame. If
     * encryption fails, the plain frame is returned instead.
     */
    private byte[] createEncryptedVerifyMessage(GatewayDevice device) {
    	boolean needsCertificates = needsCertificatesForVersion(device.versionMajor,device.versionMinor);
    	int dataSize = 32;
    	if (needsCertificates) {
    		dataSize += 4 + encryptionHelper.getKeyCertLength() + 4 + encryptionHelper.getCaCertLength();
    	}
    	byte[] data = new byte[dataSize]; 
    	ByteBuffer outputBuffer = ByteBuffer.wrap(data);
    	byte[] reserved = new byte[32];
    	outputBuffer.put(reserved);
    	if (needsCertificates) {
    		outputBuffer.putInt(encryptionHelper.getKeyCertLength());
    		outputBuffer.putInt(encryptionHelper.getCaCertLength());
    		outputBuffer.put( encryptionHelper.getKeyCert());
    		outputBuffer.put( encryptionHelper.getCaCert());
    	}

    	byte[] message = createMessage(VerifyTag,0,data);
    	try {
        	byte[] encrypted = encrypt(device, message);
        	return createMessage(EncryptedTag, 0, encrypted);
		} catch (Exception e) {
			log.debug("Unable to encrypt verify message! using not encrypted one! ("+e.getMessage()+")");
			return message;
		}
    	
    }

	/**
	 * Payload is the server public key followed by its signature, framed with session id 0.
	 */
	private byte[] createEncryptionResponseMessage() {
        byte[] pk = getPublicKey();
        byte[] signedPk = signMessage(pk);
        int size = pk.length + signedPk.length;
        byte[] data = new byte[size];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.put(pk);
        buffer.put(signedPk);
        return createMessage(EncryptionResponseTag, 0, buffer.array());
    }
    
    private boolean needsCertificatesForVersion(int major,int minor) {
		// certificates are sent to clients of version 3.3 and newer
		long version    = ( (long)major << 32 ) | minor; 
		long versionMin = ( (long)3 << 32 ) | 3;
		
		// Example: 3.3 and 4.0 qualify, 3.2 does not.
		return version>=versionMin;    	
    }
    
    private byte[] signMessage(byte[] message) {
    	return encryptionHelper.encryption_sign_message(message);
    }
    
    /**
     * Only devices of type 1 are compared. Example: a firmwareVersion of 3.10 forces an upgrade on
     * a device at 3.9, and so does 4.0; 3.9 against 3.9 does not.
     */
    private void checkVersionNumber(GatewayDevice device) {
        if (device.deviceType != 1) {
        	log.debug("Device type is " + device.deviceType + ". Firmware will not be sent!");
        	return;
        } else {
        	log.debug("Device type is " + device.deviceType + ". Firmware will be sent!");
        }

    	if (firmwareVersion == null)
    		return;

    	log.debug("latest firmware version is " + firmwareVersion + ", GC has " + device.versionMajor + "." + device.versionMinor);

    	String[] fields = firmwareVersion.split("\\.");
    	int[] latestVersion = new int[fields.length];
    	for (int i = 0; i < fields.length; ++i)
    		latestVersion[i] = Integer.parseInt(fields[i]);

    	if ((latestVersion[0] > device.versionMajor) || (latestVersion[0] == device.versionMajor && latestVersion[1] > device.versionMinor))
    		forceUpgrade(device.mac);
    }
    
    /**
     * Reads length bytes and converts them with Utility.byteArrayToInt. If fewer bytes remain,
     * buffer.get throws BufferUnderflowException.
     */
    private int extractProtocolIntValue(ByteBuffer buffer, int length) {
        byte[] valueBytes = new byte[length];
        buffer.get(valueBytes);
        return Utility.byteArrayToInt(valueBytes);
    }
    
    /**
     * Reads one frame. If any part is missing, the exception is caught and the position reset, so
     * the partial frame waits for the next chunk. A wrong first byte instead restarts the device
     * and stops parsing.
     */
    private Message extractMessage(ByteBuffer buffer,String deviceId) {
        if (buffer.remaining()==0) {
            return null;
        }    
    	int originalBufferPos = buffer.position();
    	try {
    		Message message = new Message();
            byte cookie = buffer.get();
            if (cookie != Cookie)
                    {
            	log.warn("Malformed protocol packet, could not find the cookie.");
            	restartDevice(deviceId);
            	return null;
                    }
            message.tag = buffer.get();
            message.length = extractProtocolIntValue(buffer, 2);

            message.sessionId = extractProtocolIntValue(buffer, 4);
            message.data = new byte[message.length];

            buffer.get(message.data);
            return message;
		} catch (Exception ignored) {
			log.debug("Protocol packet incomplete, will try to decode later");
			buffer.position(originalBufferPos);
			return null;
		}
    }

    /**
     * Closes the backend connection, then removes the device from devices or, failing that, from
     * unverifiedDevices. Listeners are notified here only in the unverified case, so callers
     * notify for verified devices first. The device's sessions are dropped from the global map and
     * its pending bytes are discarded.
     */
    private void removeDevice(String deviceId) {
        log.debug("start removeDevice(deviceId="+deviceId+")");
        serverBackend.close(deviceId);
        GatewayDevice device;
        synchronized (devices) {
            device = devices.remove(deviceId); 
        }
        if (device==null) {
        	synchronized (unverifiedDevices) {
                device = unverifiedDevices.remove(deviceId); 
            }
			if(device==null) {
				log.info("GatewayDevice disconnected was not registered!");
				return;
			} else {
				notifyListenersDisconnected(device,"REMOVE_UNVERIFIED");
			}
        }
        
        log.info("Device disconnected: " + deviceId);
        synchronized(device.sessions) {
            for (Session session : device.sessions) {
                synchronized (sessions) {
                    // values().remove deletes the first map entry whose value equals this session.
                    sessions.values().remove(session);
                }
            }
        }
        device.disconnect();
        synchronized(incomingMessagesBuffer) {
            incomingMessagesBuffer.remove(deviceId);
        }
    }
   
    @Override
    public void deviceDisconnected(String deviceId) {
    	deviceDisconnected(deviceId,"GDCLIENT_CLOSED");
    }

    /**
     * Notifies only for verified devices, because removeDevice itself notifies for unverified
     * ones.
     */
    public void deviceDisconnected(String deviceId, String reason) {
    	log.debug("start deviceDisconnected(deviceId="+deviceId+")");
        GatewayDevice device=null;
        synchronized (devices) {
            device = devices.get(deviceId);
        }
        if(device!=null) {
        	notifyListenersDisconnected(device,reason);
        }
        removeDevice(deviceId);
    }

    /**
     * Refreshes the device's liveness time, informs listeners and answers with KeepAliveResponse.
     * A device marked blocked while no block is ongoing is unblocked and then disconnected with
     * reason UNBLOCK.
     */
    private void processKeepAlive(String deviceId) {
    	GatewayDevice device = null;
    	
        synchronized (devices) {
            device = devices.get(deviceId);
        }
        if (device == null) {
            log.debug("// Strange, this should not happen, deviceId: " + deviceId);
        	return;
        }

    	device.updateAlive();
    	
        notifyListenersKeepAliveReceived(deviceId);
        sendSimple(KeepAliveResponseTag, deviceId, null);
        
        boolean blockOngoing = blockades.isBlockOngoing(deviceId);
        boolean blocked = blockades.isBlocked(deviceId);
        log.trace("processKeepAlive:"+deviceId+",blockOngoing="+blockOngoing+",blocked="+blocked);
		if (blocked && !blockOngoing) {
        	blockades.unblock(deviceId, device.getSerialNumber(), false);
        	deviceDisconnected(deviceId, "UNBLOCK");
		}
    }

    @Override    
    @Scheduled(fixedDelayString="${GDConnection.inactivityCheckPeriod[ms]}")
    public void purgeDeadDevices() {
    	// Example: with a timeout of 60000 ms at time 1000000, every device last alive before
    	// 940000 is disconnected.
    	if(inactivityTimeout<=0) {
    		log.trace("Purging old devices is disabled. Parameter inactivityTimeout is set to: "+inactivityTimeout);
    		return;
    	}
    	log.debug("Purging old devices");
    	long tooOldAlive = System.currentTimeMillis() - inactivityTimeout;
    	ArrayList<GatewayDevice> toDisconnect = new ArrayList<GatewayDevice>();
    	synchronized (devices) {
    		Collection<GatewayDevice> devicesList = devices.values();
    		Iterator<GatewayDevice> iter = devicesList.iterator();
    		while (iter.hasNext()) {
    			GatewayDevice device = iter.next();
    			if (device.lastAlive < tooOldAlive) {
    				toDisconnect.add(device);
    			}
    		}
    	}
		// Disconnecting after the loop avoids changing devices while iterating over its values.
		for (GatewayDevice device : toDisconnect) {
			deviceDisconnected(device.mac,"TIMEOUT");
		}
    }
    
    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    @Override
    public Collection<GatewayDevice> getAllDevices() {
        ArrayList<GatewayDevice> list;
        synchronized (devices) {
            list = new ArrayList<GatewayDevice>(devices.values());
        }
        return list;
    }
    
    /**
     * Sends a ResetTag frame, notifies listeners if the device was verified, then tears it down.
     */
    public void restartDevice(String id) {
		serverBackend.send(id, createMessage(ResetTag, 0, null));
    	
    	GatewayDevice device = null;
        synchronized (devices) {
            device = devices.get(id);
        }
        if(device!=null) {
        	notifyListenersDisconnected(device,"RESTART_REQUESTED");
        }
		removeDevice(id);    	
    }

    /**
     * Sends a ForceUpgradeTag frame and then disconnects the device, with reason UPGRADE_REQUESTED
     * for verified ones.
     */
    public void forceUpgrade(String id) {
        log.debug("forcing upgrade of GC " + id);
        serverBackend.send(id, createMessage(ForceUpgradeTag, 0, null));
    	
    	GatewayDevice device;
        synchronized (devices) {
            device = devices.get(id);
        }
        if(device!=null) {
        	notifyListenersDisconnected(device,"UPGRADE_REQUESTED");
        }
		removeDevice(id);    	
    }

    public void addListener(GatewayDeviceConnectionListener listener) {
    	synchronized (listeners) {
            listeners.add(listener);
        }
    	
    }
    
    public void removeListener(GatewayDeviceConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        
    }
    
    /**
     * Listeners are called while the list is locked, so a listener that adds or removes listeners
     * runs on the same thread and re-enters the lock.
     */
    public void notifyListenersConnected(GatewayDevice device) {
	synchronized (listeners) {
            for (GatewayDeviceConnectionListener listener:listeners)
            	listener.connected(device.mac, device.publicIpAddress,device.localIpAddress,device.getSerialNumber(),restUrl);
        }
    }
    
    public void notifyListenersDisconnected(GatewayDevice device, String reason) {
    	synchronized (listeners) {
            for (GatewayDeviceConnectionListener listener: listeners)
            	listener.disconnected(device.mac, device.publicIpAddress,device.getSerialNumber(), reason,restUrl);
        }
    }

    public void notifyListenersReceivedLogs(String mac, String logs) {
    	synchronized (listeners) {
            for (GatewayDeviceConnectionListener listener: listeners)
            	listener.receivedLogs(mac,logs);
        }
    }

    public void notifyListenersKeepAliveReceived(String mac) {
    	synchronized (listeners) {
            for (GatewayDeviceConnectionListener listener: listeners)
            	listener.keepAliveReceived(mac);
        }
    }
    
    /**
     * Resolves only to verified devices. A session whose device is still unverified yields null.
     */
    @Override
    public GatewayDevice findBySessionId(Long sessionId) {
      Session session=null;
      synchronized (sessions) {
        session = sessions.get(sessionId);    
      }
      if(session==null) {
        return null;
      }
      return findById(session.deviceId);
    }
    
    public boolean isConnected(String mac) {
    	return findById(mac)!=null;
    }
    
    /**
     * Reads the stored session on every call. Returns null when none exists or a block is ongoing.
     */
    public String getServerUrl(String deviceId) {
    	log.trace("start getServerUrl(deviceId="+deviceId+")");
	     SessionEntity session = daoFactory.getSessionDao().get(deviceId);
	     log.trace("session: "+session);
	     if(session!=null && !blockades.isBlockOngoing(deviceId)) {
	    	 return session.getServerUrl();	 
	     }
    	log.debug("Device with mac="+deviceId+" is not connected to cluster (no session) or is blocked. Returning null serverUrl...");
    	return null;
    }

    /**
     * Returns false when no stored session exists or a block is ongoing; otherwise it returns the
     * stored registration flag.
     */
    public boolean isRegistered(String deviceId) {
    	log.trace("start getServerUrl(deviceId="+deviceId+")");
	     SessionEntity session = daoFactory.getSessionDao().get(deviceId);
	     if(session!=null && !blockades.isBlockOngoing(deviceId)) {
	    	 return session.isDeviceRegistered();
	     }
    	return false;
    }
    
	/**
	 * Lists only blockades whose device is currently verified here. The block period comes from
	 * the cache for the block count, in minutes.
	 */
	public List<BlockedDevice> getBlockedDevices() {
		List<BlockedDevice> blockDevices = new ArrayList<BlockedDevice>();
		Map<String, Blockade> activeBlockades = blockades.getActiveBlockades();
		for (Map.Entry<String, Blockade> entry : activeBlockades.entrySet()) {
			GatewayDevice device = findById(entry.getKey());
			if (device != null) {
				BlockedDevice blockedDevice = new BlockedDevice();
			    blockedDevice.setMac(device.getMac());
			    blockedDevice.setSerialNumber(device.getSerialNumber());
			    blockedDevice.setPublicIp(device.getPublicIpAddress());
			    blockedDevice.setBlockCount(entry.getValue().getBlockCount());
			    blockedDevice.setBlockDate(entry.getValue().getBlockDate());
			    blockedDevice.setBlockPeriod(blockPeriodCache.getBlockPeriod(entry.getValue().getBlockCount(), BlockPeriodCache.Unit.MINUTE));
			    blockedDevice.setServerUrl(restUrl);
			    blockDevices.add(blockedDevice);
			}
		}
		return blockDevices;
	}

	/**
	 * Stops the signing thread, then disconnects every verified device with reason CS_CLOSED. It
	 * works on a copy of the keys because each disconnect removes an entry, and finally stops the
	 * shared cache.
	 */
	@PreDestroy
	public void destroy() {
		signingThread.interrupt();
		List<String> devicesKeys = new LinkedList<String>(devices.keySet());
		log.info("Cleaning GC connections. Number of devices to disconnect: "+devicesKeys.size());
		for (String deviceId : devicesKeys) {
			deviceDisconnected(deviceId, "CS_CLOSED");
		}
		sharedCache.stop();
	}
}
