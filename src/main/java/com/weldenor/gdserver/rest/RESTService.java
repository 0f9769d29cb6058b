/*
 * Exposes the gateway server's administration and device-control operations as a JSON JAX-RS
 * resource, with Spring injecting its collaborators through setters. Most device endpoints follow
 * one path: log the call, reject a blank or missing parameter with an endpoint-specific error
 * code, obtain a service from the service factory or the gateway connection, and wrap the result
 * or failure in a response object. Registration state goes through handleRegistered, which serves
 * both the single-device PUT and REGISTERED messages in the batch endpoint, and which checks the
 * live connection and the stored session. The session DAO is only set once initialize has run
 * after injection.
 */
package com.weldenor.gdserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.BatchMessages;
import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.model.RegisteredBatch;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.BatchMessageResponse;
import com.weldenor.gdserver.rest.response.BatchResponse;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.ConfigureLoggerResponse;
import com.weldenor.gdserver.rest.response.CountCacheEntriesResponse;
import com.weldenor.gdserver.rest.response.CreateTcpProxyResponse;
import com.weldenor.gdserver.rest.response.DisconnectDeviceResponse;
import com.weldenor.gdserver.rest.response.DiscoverCameraIpAddressResponse;
import com.weldenor.gdserver.rest.response.ExecuteCommandResponse;
import com.weldenor.gdserver.rest.response.ExecuteHttpCommandResponse;
import com.weldenor.gdserver.rest.response.ForceUpgradeResponse;
import com.weldenor.gdserver.rest.response.GetBlockedDevicesResponse;
import com.weldenor.gdserver.rest.response.GetConnectedDevicesCountResponse;
import com.weldenor.gdserver.rest.response.GetDeviceResponse;
import com.weldenor.gdserver.rest.response.GetDeviceServerUrlResponse;
import com.weldenor.gdserver.rest.response.GetDomainNameResponse;
import com.weldenor.gdserver.rest.response.GetSharedCacheInfoResponse;
import com.weldenor.gdserver.rest.response.GetVersionResponse;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.ListCacheKeysResponse;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SearchCandidatesResponse;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.rest.response.UnblockDeviceResponse;
import com.weldenor.gdserver.service.AppPropertiesService;
import com.weldenor.gdserver.service.CameraDiscoveryService;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.gdserver.service.DomainNameServiceException;
import com.weldenor.gdserver.service.RegistrationInfoService;
import com.weldenor.gdserver.service.RestProxyException;
import com.weldenor.gdserver.service.RestProxyService;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.TestService;
import com.weldenor.gdserver.service.VivotekCameraIpAddressDiscoveryService;
import com.weldenor.gdserver.service.impl.Blockades;
import com.weldenor.gdserver.service.impl.DomainNameValue;
import com.weldenor.gdserver.service.impl.SetUpForwardingException;
import com.weldenor.gdserver.util.Utils;
import com.weldenor.util.SharedCache;
import com.weldenor.util.SharedCacheException;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.ICETransport.Candidates;
import belrabex.ICETransport.IceTransportService;
import belrabex.TCPProxy.TCPProxy;
import belrabex.TCPProxy.TCPProxyApp;
import belrabex.execcmd.CmdResult;
import belrabex.execcmd.ExecCmdService;
import belrabex.logs.LoggerConfiguratorService;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Every endpoint inherits the JSON media type from the class-level annotation, including those
 * that return a plain String, such as isDeviceRegistered, getWorkerMessagesCount and getHeapStats.
 */
@Service
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RESTService {

    /**
     * Most endpoints log their inputs at debug; the blocking, unblock, batch and disconnect
     * endpoints log at trace.
     */
    private static Logger log = Logger.getLogger(RESTService.class);

    /**
     * Used only by the two diagnostic endpoints, testhttpClient and proxy.
     */
    private TestService testService;

    /**
     * Live view of connected devices: lookups by id, the server URL of the node holding a device,
     * blocked devices, forced upgrades, disconnects and the connected count all go through it.
     */
    private GatewayDeviceConnection gatewayDeviceConnection;

    /**
     * Handed to each TCPProxyApp that createTcpProxy builds; not used otherwise here.
     */
    private TCPProxy tcpProxy;

    /**
     * Supplies the services most endpoints use; some are built from request data, such as the exec
     * timeout, the HTTP command or the camera make.
     */
    private ServiceFactory serviceFactory;

    /**
     * Read only in initialize, to obtain the session DAO.
     */
    private DaoFactory daoFactory;

    /**
     * Null until initialize or setSessionDao assigns it, so endpoints that use it would throw
     * NullPointerException before then.
     */
    private SessionDao sessionDao;

    /**
     * Backs the /dns endpoints and DOMAIN_NAME batch messages; its failures are reported as
     * DomainNameServiceException.
     */
    private DomainNameService domainNameService;

    private AppServerConnector appServerConnector;

    /**
     * Used only by unblockDevice.
     */
    private Blockades blockades;

    /**
     * Backs the /sharedcache endpoints.
     */
    private SharedCache sharedCache;

    private AppPropertiesService appPropertiesService;

    /**
     * Notifies the gateway of registration changes in handleRegistered.
     */
    private RegistrationInfoService registrationInfoService;

    /**
     * Autowired setters are called by Spring after construction; Autowired is required by default,
     * so a missing bean fails context startup.
     */
    @Autowired
    @Required
    @DependsOn("gatewayDeviceConnection")
    public void setTestService(final TestService testService) {
        this.testService = testService;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(final GatewayDeviceConnection gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setTcpProxy(final TCPProxy tcpProxy) {
        this.tcpProxy = tcpProxy;
    }

    @Autowired
    @Required
    public void setServiceFactory(final ServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @Autowired
    @Required
    public void setDaoFactory(final DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @Autowired
    @Required
    public void setDomainNameService(DomainNameService domainNameService) {
        this.domainNameService = domainNameService;
    }

    @Autowired
    @Required
    public void setAppServerConnector(AppServerConnector appServerConnector) {
        this.appServerConnector = appServerConnector;
    }

    @Autowired
    @Required
    public void setBlockades(Blockades blockades) {
        this.blockades = blockades;
    }

    @Autowired
    @Required
    public void setAppPropertiesService(AppPropertiesService appPropertiesService) {
        this.appPropertiesService = appPropertiesService;
    }

    @Autowired
    @Required
    public void setRegistrationInfoService(RegistrationInfoService registrationInfoService) {
        this.registrationInfoService = registrationInfoService;
    }

    /**
     * Runs after all setters have been called, so daoFactory is already set here; a DAO given
     * earlier through setSessionDao is overwritten.
     */
    @PostConstruct
    public void initialize() {
        sessionDao = daoFactory.getSessionDao();
    }

    /**
     * Not autowired; replaces the DAO obtained in initialize, and a DAO set after initialize is
     * the one every endpoint uses.
     */
    public void setSessionDao(final SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    @Autowired
    @Required
    public void setSharedCache(SharedCache sharedCache) {
        this.sharedCache = sharedCache;
    }

    /**
     * Diagnostic endpoint delegating wholly to the test service, with no validation.
     */
    @Path("/httpclienttest")
    @GET
    public String testhttpClient() {
        return testService.testhttpClient();
    }

    @GET
    @Path("/proxy/{gcMac}")
    public String proxy(@PathParam("gcMac") final String gcMac, @QueryParam("url") final String strUrl) {
        // gcMac and url are passed on unchecked; a missing url query parameter arrives as null.
        log.debug("start proxy(gcMac=" + gcMac + ", url=" + strUrl + ")");
        return testService.proxy(gcMac, strUrl);
    }

    /**
     * Three outcomes: a blank id gives NO_DEVICE_ID; a device connected to this node is returned
     * as a model; otherwise the response carries the URL of the server holding it, or
     * CLUSTER_NOT_CONNECTED when no URL is known.
     */
    @GET
    @Path("/device/{deviceId}")
    public GetDeviceResponse getDevice(@PathParam("deviceId") final String deviceId) {
        log.debug("start getDevice(id=" + deviceId + ")");

        if (Utils.isBlank(deviceId)) {
            return new GetDeviceResponse(GetDeviceResponse.ErrorCode.NO_DEVICE_ID);
        }

        final GatewayDevice device = gatewayDeviceConnection.findById(deviceId);

        // A null lookup means the device is not connected to this node, so the cluster is asked
        // where it lives instead.
        if (device == null) {
            final String serverUrl = gatewayDeviceConnection.getServerUrl(deviceId);

            if (serverUrl == null) {
                return new GetDeviceResponse(Response.Status.CLUSTER_NOT_CONNECTED);

            } else {
                return new GetDeviceResponse(serverUrl);
            }
        }

        return new GetDeviceResponse(Utils.toModel(device));
    }

    /**
     * Unlike getDevice, asks for the server URL directly, without checking the local connection
     * first, so it answers the same way whether or not the device is on this node.
     */
    @GET
    @Path("/device/{deviceId}/serverUrl")
    public GetDeviceServerUrlResponse getDeviceServerUrl(@PathParam("deviceId") final String deviceId) {
        log.debug("start getDeviceServerUrl(deviceId=" + deviceId + ")");

        if (Utils.isBlank(deviceId)) {
            return new GetDeviceServerUrlResponse(GetDeviceServerUrlResponse.ErrorCode.NO_DEVICE_ID);
        }

        final String serverUrl = gatewayDeviceConnection.getServerUrl(deviceId);

        if (serverUrl == null) {
            return new GetDeviceServerUrlResponse(Response.Status.CLUSTER_NOT_CONNECTED);

        } else {
            return new GetDeviceServerUrlResponse(serverUrl);
        }
    }

    /**
     * Only a device connected to this node can be upgraded; SUCCESS is returned as soon as
     * forceUpgrade returns.
     */
    @GET
    @Path("/device/{deviceId}/forceUpgrade")
    public ForceUpgradeResponse forceUpgrade(@PathParam("deviceId") final String deviceId) {

        log.debug("start forceUpgrade(deviceId=" + deviceId + ")");

        if (Utils.isBlank(deviceId)) {
            return new ForceUpgradeResponse(ForceUpgradeResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (gatewayDeviceConnection.findById(deviceId) == null) {
            return new ForceUpgradeResponse(ForceUpgradeResponse.ErrorCode.DEVICE_NOT_CONNECTED);
        }

        gatewayDeviceConnection.forceUpgrade(deviceId);
        return new ForceUpgradeResponse(Response.Status.SUCCESS);
    }

    /**
     * timeout is optional and reaches the factory as null when absent; a null CmdResult becomes
     * FAILURE, otherwise output and status code are copied into a CommandResult.
     */
    @GET
    @Path("/device/{deviceId}/executeCommand")
    public ExecuteCommandResponse executeCmd(@PathParam("deviceId") final String deviceId,
                                  @QueryParam("command") final String command,
                                  @QueryParam("timeout") final Long timeout) {
        log.debug("start executeCmd(deviceId=" + deviceId + ", command=" + command + ", timeout=" + timeout + ")");

        if (Utils.isBlank(deviceId)) {
            return new ExecuteCommandResponse(ExecuteCommandResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(command)) {
            return new ExecuteCommandResponse(ExecuteCommandResponse.ErrorCode.NO_COMMAND);
        }

        // A service is requested per call because the timeout is part of how it is built.
        final ExecCmdService service = serviceFactory.getExecCmdService(timeout);
        final CmdResult result = service.executeCommand(deviceId, command);

        if (result == null) {
            return new ExecuteCommandResponse(Response.Status.FAILURE);
        }

        return new ExecuteCommandResponse(Response.Status.SUCCESS, toCommandResult(result));
    }

    /**
     * Null-tolerant mapping; in executeCmd the argument is already known to be non-null.
     */
    private CommandResult toCommandResult(CmdResult cmdResult) {
        if (cmdResult == null) {
            return null;
        }

        return new CommandResult(cmdResult.getOutput(), cmdResult.getStatusCode());
    }

    /**
     * Collects connectivity candidates for a device using the given STUN and TURN servers and the
     * caller's candidates; all parameters are required, and the response carries the found
     * candidates and a port range.
     */
    @SuppressWarnings("checkstyle:paramnumber")
    @GET
    @Path("/device/{deviceId}/candidates")
    public SearchCandidatesResponse searchCandidates(@PathParam("deviceId") final String deviceId,
                                          @QueryParam("stunAddr") final String stunAddr,
                                          @QueryParam("stunPort") final Integer stunPort,
                                          @QueryParam("turnAddr") final String turnAddr,
                                          @QueryParam("turnPort") final Integer turnPort,
                                          @QueryParam("turnUser") final String turnUser,
                                          @QueryParam("turnPass") final String turnPass,
                                          @QueryParam("candidates") final String candidates) {

        // The TURN password is masked in the log; a null one still logs as null, so its absence
        // stays visible.
        log.debug("start searchCandidates(deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort
                + ", turnAddr=" + turnAddr + ", turnPort=" + turnPort + ", turnUser=" + turnUser + ", turnPass="
                + (turnPass == null ? null : "***") + ", candidates=" + candidates + ")");

        // Validation runs before any service is created; the first missing parameter in
        // declaration order decides the error code.
        final SearchCandidatesResponse.ErrorCode
                errorCode = validateSearchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);

        if (errorCode != null) {
            return new SearchCandidatesResponse(errorCode);
        }

        final IceTransportService service = serviceFactory.getIceTransportService();

        final Candidates foundCandidates = service.execute(deviceId, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);

        // A null result from the ICE service becomes the generic ERROR; otherwise the candidate
        // list and the port range bounds are returned.
        if (foundCandidates == null) {
            return new SearchCandidatesResponse(SearchCandidatesResponse.ErrorCode.ERROR);
        }

        return new SearchCandidatesResponse(foundCandidates.getCandidates(), foundCandidates.getPortRangeStart(), foundCandidates.getPortRangeEnd());
    }

    /**
     * Returns null when every parameter passes. deviceId, stunAddr and candidates must be
     * non-blank, while the ports and TURN fields are only checked for null, so an empty turnAddr,
     * turnUser or turnPass passes. Example: stunPort and turnAddr both missing yields
     * NO_STUN_PORT, since checks stop at the first failure.
     */
    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    private SearchCandidatesResponse.ErrorCode validateSearchCandidates(final String deviceId,
                                              final String stunAddr,
                                              final Integer stunPort,
                                              final String turnAddr,
                                              final Integer turnPort,
                                              final String turnUser,
                                              final String turnPass,
                                              final String candidates) {

        if (Utils.isBlank(deviceId)) {
            return SearchCandidatesResponse.ErrorCode.NO_DEVICE_ID;
        }

        if (Utils.isBlank(stunAddr)) {
            return SearchCandidatesResponse.ErrorCode.NO_STUN_ADDR;
        }

        if (stunPort == null) {
            return SearchCandidatesResponse.ErrorCode.NO_STUN_PORT;
        }

        if (turnAddr == null) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_ADDR;
        }

        if (turnPort == null) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_PORT;
        }

        if (turnUser == null) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_USER;
        }

        if (turnPass == null) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_PASS;
        }

        if (Utils.isBlank(candidates)) {
            return SearchCandidatesResponse.ErrorCode.NO_CONDIDATES;
        }

        return null;
    }

    /**
     * Executes http command via http client.
     */
    @POST
    @Path("/device/{deviceId}/httpclient")
    @Consumes(MediaType.APPLICATION_JSON)
    public ExecuteHttpCommandResponse executeHttpCommand(@PathParam("deviceId") final String deviceId, final HttpCommand command) {

        // The command is logged through its toString, which may include headers and the encoded
        // body.
        log.debug("start executeHttpCommand(deviceId=" + deviceId + ", command=" + command + ")");

        // Validation guarantees a non-null command, method and connection type and a non-blank URL
        // before anything below dereferences them.
        final ExecuteHttpCommandResponse.ErrorCode errorCode = validateHttpCommand(deviceId, command);

        if (errorCode != null) {
            return new ExecuteHttpCommandResponse(errorCode);
        }

        URL url = null;

        // The URL is parsed before a service is created, so malformed input returns MALFORMED_URL
        // without touching the device.
        try {
            url = new URL(command.getUrl());

        } catch (MalformedURLException e) {
            return new ExecuteHttpCommandResponse(ExecuteHttpCommandResponse.ErrorCode.MALFORMED_URL);
        }

        // The service is chosen from the whole command, whose connection type is known to be
        // non-null here.
        final HTTPClientService service = getHttpClientService(command);
        HTTPClientServiceResult result = null;

        // GET ignores headers and body; POST decodes the Base64 body and passes headers along. Any
        // other method value leaves result null, which ends as ERROR below.
        switch (command.getMethod()) {
            case GET:
                result = service.get(deviceId, url);
                break;
            case POST:
                final byte[] body = getHttpCommandBody(command);
                result = service.post(deviceId, url, command.getHeaders(), body);
                break;
            default:
                break;
        }

        // Covers both a service returning null and an unhandled method.
        if (result == null) {
            log.warn("No result for http command: " + command);
            return new ExecuteHttpCommandResponse(ExecuteHttpCommandResponse.ErrorCode.ERROR);
        }

        return new ExecuteHttpCommandResponse(result);
    }

    /**
     * Order matters: cmd is checked before any getter on it, and the POST body check relies on the
     * method already being non-null. A GET without a body passes, while a POST with a blank body
     * fails with NO_BODY.
     */
    private ExecuteHttpCommandResponse.ErrorCode validateHttpCommand(final String deviceId, final HttpCommand cmd) {

        if (Utils.isBlank(deviceId)) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_DEVICE_ID;
        }

        if (cmd == null) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_COMMAND;
        }

        if (cmd.getMethod() == null) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_METHOD;
        }

        if (cmd.getConnectionType() == null) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_CONNECTION_TYPE;
        }

        if (Utils.isBlank(cmd.getUrl())) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_URL;
        }

        if ((cmd.getMethod() == HttpCommand.SendMethod.POST) && Utils.isBlank(cmd.getBody())) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_BODY;
        }

        return null;
    }

    private HTTPClientService getHttpClientService(final HttpCommand command) {
        return serviceFactory.getHttpClientService(command);
    }

    /**
     * Package-private. The body travels Base64-encoded in JSON and is decoded to raw bytes here;
     * example: "aGk=" decodes to the two bytes of "hi". A null body stays null.
     */
    byte[] getHttpCommandBody(final HttpCommand command) {
        return command.getBody() == null ? null : Base64.decodeBase64(command.getBody());
    }


    /**
     * All four parameters are required. Each call builds and starts a new proxy app over the
     * shared tcpProxy; the port in the response is read from the app after start rather than
     * echoed from the request.
     */
    @GET
    @Path("/device/{deviceId}/tcpProxy")
    public CreateTcpProxyResponse createTcpProxy(@PathParam("deviceId") final String deviceId,
                                  @QueryParam("localPort") final Integer localPort,
                                  @QueryParam("dstAddress") final String dstAddress,
                                  @QueryParam("dstPort") final Integer dstPort) {
        log.debug("start createTcpProxy(deviceId=" + deviceId + ", localPort=" + localPort + ", dstAddress=" + dstAddress + ", dstPort=" + dstPort + ")");

        if (Utils.isBlank(deviceId)) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (localPort == null) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_LOCAL_PORT);
        }

        if (Utils.isBlank(dstAddress)) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DST_ADDRESS);
        }

        if (dstPort == null) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DST_PORT);
        }

        final TCPProxyApp proxyApp = new TCPProxyApp(localPort, deviceId, dstAddress,  dstPort, tcpProxy, null);

        // start runs before getLocalPort, so the reported port is the one the started app holds.
        proxyApp.start();
        return new CreateTcpProxyResponse(proxyApp.getLocalPort());
    }

    @POST
    @Path("/device/{deviceId}/log")
    public ConfigureLoggerResponse configureLogger(@PathParam("deviceId") final String deviceId, final String data) {
        log.debug("start configureLogger(deviceId=" + deviceId + ", data=" + data + ")");

        if (Utils.isBlank(deviceId)) {
            return new ConfigureLoggerResponse(ConfigureLoggerResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(data)) {
            return new ConfigureLoggerResponse(ConfigureLoggerResponse.ErrorCode.NO_LOGGER_CONFIGURATION);
        }

        final LoggerConfiguratorService service = serviceFactory.getLoggerConfiguratorService();
        // The response wraps whatever configureLogs returns; no further checks are done here.
        return new ConfigureLoggerResponse(service.configureLogs(deviceId, data));
    }

    @GET
    @Path("/device/{deviceId}/discoverCameraIp")
    public DiscoverCameraIpAddressResponse discoverCameraIpAddress(@PathParam("deviceId") final String deviceId,
                                                        @QueryParam("mac") final String mac) {
        log.debug("start discoverCameraIpAddress(deviceId=" + deviceId + ", mac=" + mac + ")");

        if (Utils.isBlank(deviceId)) {
            return new DiscoverCameraIpAddressResponse(DiscoverCameraIpAddressResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(mac)) {
            return new DiscoverCameraIpAddressResponse(DiscoverCameraIpAddressResponse.ErrorCode.NO_MAC);
        }

        final VivotekCameraIpAddressDiscoveryService
                service = serviceFactory.getVivotekCameraIpAddressDiscoveryService();

        return new DiscoverCameraIpAddressResponse(service.getCameraIpAddress(deviceId, mac));
    }

    /**
     * make is parsed with Make.parse; an unrecognised value gives INVALID_MAKE, and a known make
     * with no discovery service from the factory gives ERROR.
     */
    @GET
    @Path("/device/{deviceId}/discover")
    public DiscoverDeviceResponse discoverDevice(@PathParam("deviceId") final String deviceId,
                                      @QueryParam("make") final String make) {
        log.debug("start discoverDevice(deviceId=" + deviceId + ", make=" + make + ")");

        if (Utils.isBlank(deviceId)) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(make)) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.NO_MAKE);
        }

        final Make cameraMake = Make.parse(make);

        if (cameraMake == null) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.INVALID_MAKE);
        }

        final CameraDiscoveryService service = serviceFactory.getCameraDiscoveryService(cameraMake);

        if (service == null) {
            log.debug("No camera discovery service found for make=" + make + ".");
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.ERROR);
        }

        return new DiscoverDeviceResponse(service.discover(deviceId));
    }

    /**
     * upnpPort is optional and may reach the forwarding service as null. The call only schedules
     * configuration, so the immediate answer is the Checking state; a SetUpForwardingException
     * brings its own error code into the response.
     */
    @GET
    @Path("/device/{deviceId}/setUpForwarding")
    public SetUpUpnpForwardingResponse setUpUpnpForwarding(@PathParam("deviceId") final String deviceId,
                                                @QueryParam("upnpPort") final Integer upnpPort) {

        log.debug("start setUpUpnpForwarding(deviceId=" + deviceId + ", upnpPort=" + upnpPort + ")");

        if (Utils.isBlank(deviceId)) {
            return new SetUpUpnpForwardingResponse(SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID);
        }

        try {
            serviceFactory.getUpnpPortForwardingServiceImpl().schedulePortForwardingConfiguration(deviceId, upnpPort);
            return new SetUpUpnpForwardingResponse(UpnpForwardingState.Checking);

        } catch (SetUpForwardingException ex) {
            return new SetUpUpnpForwardingResponse(ex.getErrorCode());
        }
    }

    @GET
    @Path("/device/{deviceId}/registered")
    public String isDeviceRegistered(@PathParam("deviceId") final String deviceId) {
        return "" + sessionDao.isDeviceRegisterd(deviceId);
    }

    /**
     * Delegates to handleRegistered, which also serves REGISTERED batch messages, so both paths
     * keep the same rules.
     */
    @PUT
    @Path("/device/{deviceId}/registered")
    public SetRegisteredResponse setRegistered(@PathParam("deviceId") final String deviceId,
                                               @QueryParam("registered") final Boolean registered) {
        log.debug("start setRegistered(deviceId=" + deviceId + ", registered=" + registered + ")");

        return handleRegistered(deviceId, registered);
    }

    /**
     * The body is JSON whose batch map pairs device ids with registration flags. Unlike
     * setRegistered, each entry is written straight to the DAO, without the connection check,
     * session check or gateway notification of handleRegistered. A null body or batch map throws
     * instead of returning an error response.
     */
    @PUT
    @Path("/registered")
    public Response batchRegistered(final String data) {
        log.debug("start batchRegistered(data=" + data + ")");

        final Gson gson = new Gson();

        final RegisteredBatch batch = gson.fromJson(data, RegisteredBatch.class);

        // Entries are written in map iteration order; a null flag is passed to the DAO unchanged.
        for (Map.Entry<String, Boolean> entry : batch.getBatch().entrySet()) {
            sessionDao.registered(entry.getKey(), entry.getValue());
        }

        return new Response(Response.Status.SUCCESS);
    }

    /**
     * Logs the existing sessions at debug level.
     *
     * @return always "ok"
     */
    @GET
    @Path("/sessions")
    public String getSessions() {
        log.debug("start getSessions()");

        // The loop below still builds each dump string when debug is off, because the
        // concatenation happens before log.debug is called.
        final Collection<SessionEntity> sessions = sessionDao.getSessions();
        log.debug(">>> sessions count: " + sessions.size());

        for (SessionEntity session : sessions) {
            log.debug(">>> " + session.dump());
        }

        return "ok";
    }

    /**
     * Add a new domain name.
     *
     * @param data information about the domain name
     */
    @POST
    @Path("/dns")
    public AddDomainNameResponse addDomainName(final DomainName data) {
        log.debug("start addDomainName(data=" + data + " )");

        if (Utils.isBlank(data.getName())) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_NAME);
        }

        if (Utils.isBlank(data.getMac())) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_MAC);
        }

        if (data.getType() == null) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_TYPE);
        }

        try {
            domainNameService.add(data.getName(), data.getMac(), data.getType());

            return new AddDomainNameResponse(Response.Status.SUCCESS);

        } catch (DomainNameServiceException e) {

            return new AddDomainNameResponse(Response.Status.FAILURE);
        }
    }

    /**
     * Get information about an existing domain name.
     *
     * @param name the domain name
     */
    @GET
    @Path("/dns/{name}")
    public GetDomainNameResponse getDomainName(@PathParam("name") final String name) {
        log.debug("start getDomainName(name=" + name + ")");

        if (Utils.isBlank(name)) {
            return new GetDomainNameResponse(GetDomainNameResponse.ErrorCode.NO_NAME);
        }

        try {
            // An unknown name is not an error: a null value gives SUCCESS with no domain name in
            // the response.
            final DomainNameValue value = domainNameService.get(name);

            return new GetDomainNameResponse(Response.Status.SUCCESS, value == null ? null : new DomainName(name,
                    value.getMac(), value.getType(), value.getLastActivationDate()));

        } catch (DomainNameServiceException e) {

            return new GetDomainNameResponse(Response.Status.FAILURE);
        }
    }

    /**
     * Remove an existing domain name.
     *
     * @param name the domain name
     */
    @DELETE
    @Path("/dns/{name}")
    public RemoveDomainNameResponse removeDomainName(@PathParam("name") final String name) {
        log.debug("start removeDomainName(name=" + name + ")");

        if (Utils.isBlank(name)) {
            return new RemoveDomainNameResponse(RemoveDomainNameResponse.ErrorCode.NO_NAME);
        }

        try {
            // Only a service exception turns into FAILURE; otherwise the removal is reported as
            // SUCCESS.
            domainNameService.remove(name);

            return new RemoveDomainNameResponse(Response.Status.SUCCESS);

        } catch (DomainNameServiceException e) {

            return new RemoveDomainNameResponse(Response.Status.FAILURE);
        }
    }

    @GET
    @Path("/version")
    public GetVersionResponse getVersion() {
        // Created per call; SimpleDateFormat is not thread-safe, so a shared instance would need
        // locking. The response adds the server's current time and default time zone id to the
        // version and build time.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

        return new GetVersionResponse(appPropertiesService.getVersion(), appPropertiesService.getBuildTime(),
                df.format(new Date()), TimeZone.getDefault().getID());
    }

    /**
     * Returns number of object in a collection which is used for batch processing of the worker.
     *
     * @return number of objects
     */
    @GET
    @Path("/worker/messages/count")
    public String getWorkerMessagesCount() {
        // Returned as plain text, like the heap statistics.
        return "" + appServerConnector.getMessagesCount();
    }

    @GET
    @Path("/sys/heapstats")
    public String getHeapStats() {
        // Reports max/total/free heap in whole mebibytes, truncated by integer division. Example:
        // 536870912, 268435456 and 104857600 bytes give "512/256/100".
        final Runtime runtime = Runtime.getRuntime();
        final int mb = 1024 * 1024;
        return (runtime.maxMemory() / mb) + "/" + (runtime.totalMemory() / mb) + "/" + (runtime.freeMemory() / mb);
    }

    @GET
    @Path("/blockedDevices")
    public GetBlockedDevicesResponse getBlockedDevices() {
        // Any exception from the connection is logged with its message only and mapped to ERROR.
        log.trace("start getBlockedDevices()");

        try {
            return new GetBlockedDevicesResponse(gatewayDeviceConnection.getBlockedDevices());

        } catch (Exception ex) {
            log.warn("Failed to get blocked devices: " + ex.getMessage());
            return new GetBlockedDevicesResponse(GetBlockedDevicesResponse.ErrorCode.ERROR);
        }
    }

    @POST
    @Path("/device/{deviceId}/unblock")
    public UnblockDeviceResponse unblockDevice(@PathParam("deviceId") final String deviceId) {
        // The blank check sits inside the try, so every failure, including one from unblockForce,
        // ends as ERROR.
        log.trace("start unblockDevice(deviceId=" + deviceId + ")");

        try {
            if (Utils.isBlank(deviceId)) {
                return new UnblockDeviceResponse(UnblockDeviceResponse.ErrorCode.NO_DEVICE_ID);
            }


            // A false return from unblockForce is reported with the UNBLOCKED error code rather
            // than as success.
            if (!blockades.unblockForce(deviceId)) {
                return new UnblockDeviceResponse(UnblockDeviceResponse.ErrorCode.UNBLOCKED);
            }

            return new UnblockDeviceResponse(Response.Status.SUCCESS);

        } catch (Exception ex) {
            log.warn("Failed to unblock device " + deviceId + ": " + ex.getMessage());
            return new UnblockDeviceResponse(UnblockDeviceResponse.ErrorCode.ERROR);
        }
    }

    /**
     * Each message is processed on its own: a handler exception marks only that message FAILURE,
     * while an unknown type is logged and still counted SUCCESS. When every message failed, the
     * batch gets a failure response without per-message results. Example: three messages with one
     * failing give a success response listing two SUCCESS and one FAILURE. An empty list gives 0
     * == 0, so it also yields the failure response.
     */
    @POST
    @Path("/batch")
    public BatchResponse receivedBatch(final String batch) {
        log.trace("start receivedBatch(batch=" + batch + ")");

        final Gson gson = new Gson();

        // Parsing sits outside any try, so a malformed or null body, or a missing message list,
        // throws instead of producing a BatchResponse.
        final BatchMessages messages = gson.fromJson(batch, BatchMessages.class);
        final String batchId = messages.getBatchId();

        final List<BatchMessage> messageList = messages.getMessages();
        final int messageListSize = messageList.size();
        int failedCount = 0;
        final List<BatchMessageResponse> msgResponses = new ArrayList<>();

        for (BatchMessage msg : messageList) {
            log.trace("Processing batch message " + msg.toString());

            try {
                // A message with no type throws NullPointerException at this switch, inside the
                // try, so only that message fails.
                switch (msg.getType()) {
                    case REGISTERED:
                        handleRegisteredMessage(msg);
                        break;
                    case DOMAIN_NAME:
                        handleDomainNameMessage(msg);
                        break;
                    case SET_UP_UPNP:
                        handleSetUpUpnpMessage(msg);
                        break;
                    case REST_PROXY_RESPONSE:
                        handleRestProxyResponseMessage(msg);
                        break;
                    default:
                        log.warn("Unsupported message type: " + msg.getType());
                }

                msgResponses.add(new BatchMessageResponse(msg.getMessageId(), Response.Status.SUCCESS));

            } catch (Exception e) {
                log.warn("Failed to process message: batchId=" + batchId + "msg:" + msg.toString() + " , Exception: "
                        + e.getClass() + ":" + e.getMessage());

                msgResponses.add(new BatchMessageResponse(msg.getMessageId(), Response.Status.FAILURE));
                ++failedCount;
            }
        }

        // Compares counts, not contents; a single failure among many still yields the success
        // response.
        final BatchResponse response = failedCount == messageListSize
                ? BatchResponse.createFailureResponse()
                : BatchResponse.createSuccessResponse(msgResponses);

        log.trace("BatchResponse: batchId=" + messages.getBatchId() + ", " + response.toString());

        return response;
    }

    /**
     * REST_PROXY_ID is parsed as a short, so a non-numeric or out-of-range value such as "40000"
     * throws NumberFormatException and fails the message.
     */
    private void handleRestProxyResponseMessage(final BatchMessage msg) throws RestProxyException {
        final RestProxyService service = serviceFactory.getRestProxyService();

        service.handleResponse(msg.getMac(), new Short(msg.getParam(BatchMessage.Param.REST_PROXY_ID)),
                msg.getParam(BatchMessage.Param.REST_PROXY_RESPONSE_BODY));
    }

    /**
     * Boolean.valueOf turns any VALUE other than "true", ignoring case, into false, so a missing
     * VALUE is treated as an unregister request.
     */
    private void handleRegisteredMessage(BatchMessage msg) {
        final SetRegisteredResponse response =
                this.handleRegistered(msg.getMac(), Boolean.valueOf(msg.getParam(BatchMessage.Param.VALUE)));
        // A kept registration status was still told to the device, so only other errors fail the message.
        if (response.getStatus() != Response.Status.SUCCESS
                && !SetRegisteredResponse.ErrorCode.REGISTERED_UPDATE_NOT_NEEDED.name().equals(response.getErrorCode())) {
            // The error code's name becomes the exception message that receivedBatch logs.
            throw new IllegalStateException(response.getErrorCode());
        }
    }

    /**
     * Steps run in order: validate, check the connection, load the session, notify the gateway,
     * then persist. Any early return happens before the notification, so a rejected request sends
     * nothing to the gateway.
     */
    private SetRegisteredResponse handleRegistered(final String deviceId, final Boolean registered) {
        if (Utils.isBlank(deviceId)) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (registered == null) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.NO_REGISTERED_STATUS);
        }

        final GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(deviceId);

        // If the device is not connected prevent accidental unpairing but allow pairing.
        if (gatewayDevice == null && !registered) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.DEVICE_NOT_CONNECTED);
        }

        // The session is looked up by the same id; without one, neither a notification nor a write
        // happens.
        final SessionEntity session = sessionDao.get(deviceId);

        if (session == null) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.SESSION_NOT_FOUND);
        }

        // Always notify gateway of the latest registration status.
        registrationInfoService.sendIsRegistered(deviceId, registered);

        // If a registration status is already stored, an unregistration is not persisted.
        final Boolean localRegisteredState = session.getRegistered();
        // Example: stored true, request false, device connected: the gateway is notified, nothing
        // is written, and REGISTERED_UPDATE_NOT_NEEDED is returned. Stored null with the same
        // request is written as false. A true request is written whatever was stored.
        if (localRegisteredState != null && !registered) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.REGISTERED_UPDATE_NOT_NEEDED);
        }

        // Persist it locally.
        sessionDao.registered(deviceId, registered);

        // The no-argument constructor is the success case that handleRegisteredMessage accepts.
        return new SetRegisteredResponse();
    }

    /**
     * The domain name comes from the NAME parameter and the MAC from the message; service
     * exceptions reach receivedBatch and fail the message.
     */
    private void handleDomainNameMessage(BatchMessage msg) throws DomainNameServiceException {
        final String name = msg.getParam(BatchMessage.Param.NAME);
        domainNameService.add(name, msg.getMac(), getAddressType(msg));
    }

    private DomainName.AddressType getAddressType(BatchMessage msg) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when ADDRESS_TYPE is missing; either fails the message in receivedBatch.
        return DomainName.AddressType.valueOf(msg.getParam(BatchMessage.Param.ADDRESS_TYPE));
    }

    private void handleSetUpUpnpMessage(final BatchMessage msg) {
        // The message MAC serves as the device id for scheduling; SetUpForwardingException is not
        // caught here, so it fails the message.
        serviceFactory.getUpnpPortForwardingServiceImpl().schedulePortForwardingConfiguration(msg.getMac(), getUpnpPort(msg));
    }

    private Integer getUpnpPort(final BatchMessage msg) {
        final String port = msg.getParam(BatchMessage.Param.PORT);
        // A missing PORT becomes null, as with the optional upnpPort of the REST endpoint; a
        // non-numeric one throws NumberFormatException.
        return port == null ? null : Integer.valueOf(port);
    }

    /**
     * Only a device connected to this node can be disconnected; the connection is told with the
     * label "API". Any exception maps to ERROR without being logged.
     */
    @POST
    @Path("/device/{deviceId}/disconnect")
    public DisconnectDeviceResponse disconnectDevice( @PathParam("deviceId") final String deviceId) {
        log.trace("start disconnectDevice(deviceId=" + deviceId + ")");

        try {
            if (Utils.isBlank(deviceId)) {
                return new DisconnectDeviceResponse(DisconnectDeviceResponse.ErrorCode.NO_DEVICE_ID);
            }

            final GatewayDevice device = gatewayDeviceConnection.findById(deviceId);

            if (device == null) {
                return new DisconnectDeviceResponse(DisconnectDeviceResponse.ErrorCode.NOT_CONNECTED);
            }

            gatewayDeviceConnection.deviceDisconnected(deviceId, "API");
            return new DisconnectDeviceResponse();

        } catch (Exception ex) {
            return new DisconnectDeviceResponse(DisconnectDeviceResponse.ErrorCode.ERROR);
        }
    }

    /**
     * A SharedCacheException keeps its own error code; any other exception is logged and mapped to
     * ERROR, with the stack trace printed to standard error only when debug logging is on.
     */
    @GET
    @Path("/sharedcache/{cacheName}/count")
    public CountCacheEntriesResponse countCacheEntries(@PathParam("cacheName") final String cacheName) {
        try {
            return new CountCacheEntriesResponse(sharedCache.countEntries(cacheName));

        } catch (SharedCacheException ex) {
            return new CountCacheEntriesResponse(ex.getErrorCode());

        } catch (Exception ex) {
            log.warn("Failed to count cache entries for cacheName=" + cacheName + ": " + ex.getMessage());

            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }

            return new CountCacheEntriesResponse(SharedCacheException.ErrorCode.ERROR);
        }
    }

    /**
     * Same error mapping as countCacheEntries, applied to listing the keys of one cache.
     */
    @GET
    @Path("/sharedcache/{cacheName}/keys")
    public ListCacheKeysResponse listCacheKeys(@PathParam("cacheName") final String cacheName) {
        try {
            return new ListCacheKeysResponse(sharedCache.listKeys(cacheName));

        } catch (SharedCacheException ex) {
            return new ListCacheKeysResponse(ex.getErrorCode());

        } catch (Exception ex) {
            log.warn("Failed to list cache keys for cacheName=" + cacheName + ": " + ex.getMessage());

            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }

            return new ListCacheKeysResponse(SharedCacheException.ErrorCode.ERROR);
        }
    }

    /**
     * No SharedCacheException branch: any exception here maps to the generic ERROR.
     */
    @GET
    @Path("/sharedcache/info")
    public GetSharedCacheInfoResponse getSharedCacheInfo() {
        try {
            return new GetSharedCacheInfoResponse(sharedCache.getInfo());

        } catch (Exception ex) {
            log.warn("Failed to get shared cache info: " + ex.getMessage());

            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }

            return new GetSharedCacheInfoResponse(GetSharedCacheInfoResponse.ErrorCode.ERROR);
        }
    }

    /**
     * Counts devices through the gateway connection; failures follow the same log-and-ERROR
     * mapping as the cache endpoints.
     */
    @GET
    @Path("/stats/connected")
    public GetConnectedDevicesCountResponse getConnectedDevicesCount() {
        try {
            return new GetConnectedDevicesCountResponse(gatewayDeviceConnection.countDevices());

        } catch (Exception ex) {
            log.warn("Failed to get connected deivces count: " + ex.getMessage());

            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }

            return new GetConnectedDevicesCountResponse(GetConnectedDevicesCountResponse.ErrorCode.ERROR);
        }
    }
}
