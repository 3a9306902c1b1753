/*
 * Exposes the product-data operations of the server as SOAP calls by forwarding each one to a
 * remote session bean, fetched from the ServiceLocator singleton by its lookup name on every call.
 * Arguments go out and results come back unchanged, and every failure is converted to a
 * RemoteException that carries only the original message text. Most operations take a Session as
 * first argument, the type the login methods return. A few methods do more than forward: the login
 * methods retry once with a cleared locator cache, the media methods convert between DataHandler
 * attachments and byte arrays through readAll and ByteArrayDataSource, and the cache methods call
 * the local cache helpers directly. The class has no fields, so it carries nothing from one call
 * to the next; shared state lives only in the locator and the cache classes it calls.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.ejb.stateless.ItemSSBRemote;
import com.mitevan.epim.ejb.stateless.RepositorySSBRemote;
import com.mitevan.epim.ejb.stateless.ServerSSBRemote;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.shared.util.ByteArrayDataSource;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.webservice.holders.MediaHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * SOAP interface to EPIM functionality. Each call is delegated to the server, item, repository or admin stateless
 * session bean; any failure is rethrown as a RemoteException.
 */
public class ServerSoapBindingImpl implements Server {

    /**
     * Logs in by passing an empty string as the external session information to
     * loginWithExternalSessionInfo. This form therefore gets the same single retry after a stale
     * bean reference and the same error conversion as the longer form, and does nothing of its own
     * before or after the call.
     */
    @Override
    public Session login(String username, String password, boolean allowexpire, String language) throws RemoteException {
        return loginWithExternalSessionInfo(username, password, allowexpire, language, "");
    }

    /**
     * Establish a new user session. The user will be logged in and a session is returned. If the cached server bean
     * is no longer available, the locator cache is cleared and the login is retried once.
     * 
     * @param username
     *            The login name of the user.
     * @param password
     *            The login password for the user identified by name.
     * @param allowexpire
     *            The allow-expire indicator passed to the server.
     * @param language
     *            The language for the session.
     * @param externalSessionInfo
     *            An external session identification string.
     * @return the new Session
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Session loginWithExternalSessionInfo(String username, String password, boolean allowexpire, String language,
            String externalSessionInfo) throws RemoteException {

        // This try has two catch clauses. NoSuchObjectException must come first: it is a subclass
        // of RemoteException and so of Exception, and Java rejects a catch for a subclass placed
        // after a catch for its superclass, because that clause could never run.
        try {
            // The bean is looked up again on every call rather than kept in a field. If the
            // locator hands back a reference from its cache and that bean is gone, the failure
            // shows up as NoSuchObjectException, which drives the retry branch below.
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // A NoSuchObjectException thrown by the lookup or by this remote call sends control to
            // the retry branch. Any other exception, including a plain RemoteException from the
            // bean, skips the retry and goes straight to the last catch clause.
            return serverSSB.loginWithExternalSessionInfo(username, password, allowexpire, language, externalSessionInfo);
        } catch (NoSuchObjectException e) {
            // The retry runs at most once. Any failure inside it, including a second
            // NoSuchObjectException, is handled by the inner catch and is not retried, so a login
            // makes no more than two attempts in total.
            try {
                // The locator cache is cleared before the second lookup. That is what makes the
                // retry differ from the failed attempt: without it, the lookup would go through
                // the same cache state as the first try.
                ServiceLocator.getInstance().clearCache();
                // Same lookup name as the first attempt, and the same five login arguments are
                // sent again unchanged. The fresh lookup is the only difference between the retry
                // and the original call.
                ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                    "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
                // A successful retry returns its Session straight to the SOAP caller. The caller
                // cannot tell that a retry happened, because nothing is logged or flagged.
                return serverSSB.loginWithExternalSessionInfo(username, password, allowexpire, language,
                                                              externalSessionInfo);
            } catch (Exception e2) {
                // Only the message of the retry failure is passed on. The NoSuchObjectException
                // that started the retry is dropped, so the client sees the second error, not the
                // first.
                throw new RemoteException(e2.getMessage());
            }
        } catch (Exception e) {
            // Every failure other than NoSuchObjectException ends here, including RemoteExceptions
            // raised by the bean itself, which are wrapped again. new RemoteException(String) sets
            // no nested cause, so getMessage returns the text alone: a bean failure whose message
            // is "denied" reaches the client as a RemoteException whose message is exactly
            // "denied".
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Logout from a user session.
     * 
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void logout(Session session) throws RemoteException {
        // Logout has no retry branch. A stale bean reference here comes back to the client as an
        // ordinary converted failure rather than being looked up a second time.
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The session is passed through exactly as received. The method returns nothing, so a
            // successful logout is only shown by the absence of an exception.
            serverSSB.logout(session);

        } catch (Exception e) {
            // Conversion to RemoteException keeps only the message text. A failure with a null
            // message therefore produces a RemoteException whose message is also null.
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the list of all Suppliers present within the federation.
     * 
     * @param session
     *            Web services session object.
     * @return Array of TradingPartner value objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public TradingPartner[] getSupplierList(Session session) throws RemoteException {
        try {
            // Supplier, customer, user and group lookups use the server bean. The item and
            // repository methods further down use their own beans under different lookup names.
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The array comes back from the server bean and is returned as is. No filtering,
            // sorting or copying happens in this layer, so an empty or null result is exactly what
            // the bean produced.
            return serverSSB.getSupplierList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the list of all Customers present within the federation.
     * 
     * @param session
     *            Web services session object.
     * @return Array of TradingPartner value objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public TradingPartner[] getCustomerList(Session session) throws RemoteException {
        try {
            // Same lookup as getSupplierList. The two methods differ only in which bean method
            // they call.
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The session is the only input. Any narrowing of the customer list to what this user
            // may see is therefore done by the bean, not here.
            return serverSSB.getCustomerList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the list of all Customers present for a specific supplier.
     * 
     * @param session
     *            Web services session object.
     * @param supplierGLN
     *            supplier gln
     * @return Array of TradingPartner value objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public TradingPartner[] getCustomerListBySupplierGLN(Session session, String supplierGLN) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // supplierGLN is forwarded without any check in this layer. A null, blank or unknown
            // GLN reaches the bean, and the bean's result or exception decides the outcome.
            return serverSSB.getCustomerListBySupplierGLN(session, supplierGLN);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets a dataPool response status for a dataPool transaction identifier.
     * 
     * @param session
     *            Web services session object.
     * @param dataPoolMessageId
     *            a transaction identifier of a dataPool transaction
     * @param ackCode
     *            response status code value.
     * @param ackMessage
     *            A Response status text description value.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolResponseStatus(Session session, String dataPoolMessageId, long ackCode, String ackMessage)
            throws RemoteException {
        try {
            // The data-pool status setters below all use the item bean, even though several of
            // them take neither a repository nor an item id.
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // ackCode is a primitive long and goes through unchanged. The method returns nothing
            // and reports problems only by throwing.
            itemSSB.setDataPoolResponseStatus(session, dataPoolMessageId, ackCode, ackMessage);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets a dataPool response status for a set of business transactions.
     * 
     * @param session
     *            Web services session object.
     * @param dataPoolMessageId
     *            a transaction identifier of a dataPool transaction
     * @param requestList
     *            An array of the business transaction statuses
     * @param fromGLN
     *            source gln
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolResponseStatusByTransaction(Session session, String dataPoolMessageId,
            TransactionStatus[] requestList, String fromGLN) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // requestList is handed over as a whole array, including when it is null or empty.
            // fromGLN is the last argument in both this method and the bean call, so the positions
            // line up one for one.
            itemSSB.setDataPoolResponseStatusByTransaction(session, dataPoolMessageId, requestList, fromGLN);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets a dataPool response status for a file
     * 
     * @param session
     *            Web services session object.
     * @param responseFileName
     *            Response File Name
     * @param ackCode
     *            response status code value.
     * @param ackMessage
     *            response status text description value.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolResponseStatusByFile(Session session, String responseFileName, long ackCode, String ackMessage)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Here the transaction is identified by responseFileName instead of a message id. The
            // four arguments keep the same order as in the public signature.
            itemSSB.setDataPoolResponseStatusByFile(session, responseFileName, ackCode, ackMessage);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets the DataPool sync out status for a sendTo dataPool transaction identifier
     * 
     * @param session
     *            Web services session object.
     * @param messageId
     *            the message id of the send to DataPool
     * @param errorCode
     *            Error Code
     * @param errorDescription
     *            Error Description
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolSyncOutStatus(Session session, String messageId, long errorCode, String errorDescription)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Sync-out status is carried as errorCode and errorDescription instead of ackCode and
            // ackMessage. They are still passed by position as a long and a String.
            itemSSB.setDataPoolSyncOutStatus(session, messageId, errorCode, errorDescription);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets the dataPoolSyncOut status for a sendTo dataPool filename
     * 
     * @param session
     *            Web services session object.
     * @param fileName
     *            the file name of the send to DataPool
     * @param errorCode
     *            Error Code
     * @param errorDescription
     *            Error Description
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolSyncOutStatusByFile(Session session, String fileName, long errorCode, String errorDescription)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // File-name form of setDataPoolSyncOutStatus. The only change is that fileName takes
            // the place of messageId.
            itemSSB.setDataPoolSyncOutStatusByFile(session, fileName, errorCode, errorDescription);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Sets a dataPool response status for a set of item primary keys.
     * 
     * @param session
     *            Web services session object.
     * @param fromGLN
     *            source gln
     * @param toGLN
     *            target gln
     * @param primaryKeysList
     *            primary key list
     * @param ackCode
     *            response status code value.
     * @param ackMessage
     *            response status text description value.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setDataPoolResponseStatusByPrimKey(Session session, String fromGLN, String toGLN,
            String[] primaryKeysList, long ackCode, String ackMessage) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // This calls the six-argument setDataPoolResponseStatus overload, chosen by the
            // parameter list (Session, String, String, String[], long, String). It is not the
            // four-argument form used by setDataPoolResponseStatus above, so the method name alone
            // does not tell the two paths apart.
            itemSSB.setDataPoolResponseStatus(session, fromGLN, toGLN, primaryKeysList, ackCode, ackMessage);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * syncOutRepository
     * 
     * @param session
     *            session
     * @param rep
     *            the repository to sync out
     * @param transmitIndicator
     *            the transmit indicator
     * @return - the job id of the sent process
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long syncOutRepository(Session session, Repository rep, boolean transmitIndicator) throws RemoteException {
        try {
            // The repository operations below look up the repository bean under its own lookup
            // name.
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The returned long is the job id produced by the bean, passed back unchanged.
            // transmitIndicator goes through as a primitive boolean.
            return repositorySSB.syncOutRepository(session, rep, transmitIndicator);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Export an existing Repository to a saved set.
     * 
     * @param session
     *            a valid user session credential
     * @param repositoryId
     *            The repository id for export
     * @param savedSetName
     *            The saved set to export
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long snapshotSavedSet(Session session, long repositoryId, String savedSetName) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // repositoryId is boxed with new Long before the call, so the bean receives a Long
            // object built from the primitive. For example, 42 arrives as a Long holding 42.
            return repositorySSB.snapshotSavedSet(session, new Long(repositoryId), savedSetName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Forwards parmString to promoteFromSavedSet on the repository bean and returns its key/value
     * pairs unchanged. The string is not parsed or checked here, so its format is whatever the
     * bean expects.
     */
    @Override
    public KeyValuePair[] promoteFromSavedSet(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            return repositorySSB.promoteFromSavedSet(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Same pass-through as promoteFromSavedSet, but calls promotionRollbackFromSavedSet. It
     * returns the single long produced by the bean rather than an array of key/value pairs.
     */
    @Override
    public long promotionRollbackFromSavedSet(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            return repositorySSB.promotionRollbackFromSavedSet(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Passes parmString to promoteToProduction and returns the bean's long. Like the other
     * promotion calls, it does no parameter checking of its own, and failures come back only as
     * converted exceptions.
     */
    @Override
    public long promoteToProduction(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            return repositorySSB.promoteToProduction(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Load a repository from the Global product catalog.
     * 
     * @param session
     *            a valid user session credential
     * @param viewId
     *            A valid View Mapping Id - this id is the return value from the view Mapping method.
     * @param rep
     *            The repository to be imported.
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long syncInRepository(Session session, long viewId, Repository rep) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // viewId is boxed with new Long, as repositoryId is in snapshotSavedSet. The argument
            // order here is (session, viewId, rep), which differs from syncOutRepository's
            // (session, rep, flag).
            return repositorySSB.syncInRepository(session, new Long(viewId), rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Adds savedSetName to the syncInRepository arguments and calls syncInWithSavedSetRepository
     * on the bean. viewId is boxed the same way, and the saved-set name goes last in both
     * signatures.
     */
    @Override
    public long syncInWithSavedSetRepository(Session session, long viewId, Repository rep, String savedSetName)
            throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            return repositorySSB.syncInWithSavedSetRepository(session, new Long(viewId), rep, savedSetName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Generic syncIn method.
     * 
     * @param session
     *            a valid user session credential
     * @param parmString
     *            detail parameters to perform the syncIn activity
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long syncIn(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // Generic sync-in entry point: the whole request is in parmString, which this layer
            // forwards unparsed. All validation of the string's contents therefore happens in the
            // bean.
            return repositorySSB.syncIn(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Generic genRetailProds method.
     * 
     * @param session
     *            a valid user session credential
     * @param parmString
     *            detail parameters to perform the genRetailProds activity
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long genRetailProds(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // As with syncIn, a single parameter string is forwarded and the bean's long result is
            // returned unchanged.
            return repositorySSB.genRetailProds(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Load a repository link structure from a data feed.
     * 
     * @param session
     *            a valid user session credential
     * @param repositoryRepParent
     *            The parent Repository to be imported.
     * @param repositoryRepChild
     *            The child Repository to be imported.
     * @param fileName
     *            file name to import from
     * @param fileDelimiter
     *            The file delimiter used in the import file.
     * @param fileTextQualifier
     *            The file text qualifier used in the import file.
     * @param fileStartRow
     *            The starting row in the file.
     * @param fileStopRow
     *            The stopping row in the file.
     * @param linkId
     *            The link id of the structure to be imported
     * @param parentFlds
     *            The fields used to identify the parent in the import file
     * @param childFlds
     *            The fields used to identify the child in the import file
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long importLink(Session session, Repository repositoryRepParent, Repository repositoryRepChild,
            String fileName, String fileDelimiter, String fileTextQualifier, long fileStartRow, long fileStopRow,
            long linkId, String parentFlds, String childFlds) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // All eleven arguments are forwarded in declaration order. fileStartRow, fileStopRow
            // and linkId stay primitive longs and are not checked here, so a stop row lower than
            // the start row, say 10 and 5, reaches the bean as given.
            return repositorySSB.importLink(session, repositoryRepParent, repositoryRepChild, fileName, fileDelimiter,
                    fileTextQualifier, fileStartRow, fileStopRow, linkId, parentFlds, childFlds);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Obtain the list of view mappings available for a resultant repository.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository references to get view mappings for
     * @param validOnlyIndicator
     *            Indicates whether only valid view mappings are returned.
     * @return The list of View Mapping Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public RepositoryViewMapping[] getViewMappingList(Session session, Repository rep, boolean validOnlyIndicator)
            throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // validOnlyIndicator is forwarded unchanged. Any restriction to valid mappings is
            // applied by the bean, not in this method.
            return repositorySSB.getViewMappingList(session, rep, validOnlyIndicator);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all Parent repository links for a repository.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The Repository referenced to get parent repository references.
     * @return Array of RepositoryLink objects to the parents of the requested repository.
     */
    @Override
    public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository rep) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Returns the bean's link array directly. This method and getChildRepositoryLinkList
            // differ only in which bean method they call.
            return repositorySSB.getParentRepositoryLinkList(session, rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all Child repository links for a repository.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The Repository referenced to get Child repository references.
     * @return Array of RepositoryLink objects to the children of the requested repository.
     */
    @Override
    public RepositoryLink[] getChildRepositoryLinkList(Session session, Repository rep) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Child-side counterpart of getParentRepositoryLinkList, with the same single
            // Repository input and the same conversion of failures.
            return repositorySSB.getChildRepositoryLinkList(session, rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This method will perform a validation process to identify specified data quality issues.
     * 
     * @param session
     *            a valid user session credential
     * @param params
     *            detail parameters to perform the validation
     * @return SOAP Batch Id Job identifier, used to obtain the batch job status and retrieve error file.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long validate(Session session, String params) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // params is a free-form string passed as is. The returned id is the bean's, the one a
            // caller later uses to query the job.
            return repositorySSB.validate(session, params);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This method will perform a validation process to identify specified data quality issues, validation will be
     * performed on a specific repository.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            repository to evaluate
     * @return SOAP Batch Id Job identifier, used to obtain the batch job status and retrieve error file.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long validateRepository(Session session, Repository rep) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Here the scope is a Repository object instead of a parameter string, and the bean's
            // validateRepository is called with it.
            return repositorySSB.validateRepository(session, rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Validates a repository with a given option code.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository scope to process.
     * @param action
     *            The validation option code.
     * @return Task Identifier for the batch process.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long validateRepositoryOption(Session session, Repository rep, long action) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // action is a long option code forwarded unchanged. No range or value check is made in
            // this layer.
            return repositorySSB.validateRepositoryOption(session, rep, action);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Export an existing Repository to an export data file.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository references to export
     * @param userPref
     *            The user preference to use in the Repository export
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the export.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned.
     * @param projectionFlag
     *            The projection flag.
     * @param savedSetId
     *            The saved set to export
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long exportRepositoryBySavedSet(Session session, Repository rep, UserPreference userPref,
            SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId)
            throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Calls the eight-argument exportRepository overload on the bean: the seven arguments
            // of the base form with savedSetId appended. The bean method name does not mention
            // saved sets, so overload resolution picks it by argument count alone.
            return repositorySSB.exportRepository(session, rep, userPref, searchConds, isAnd, projs, projectionFlag,
                                                  savedSetId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Export an existing Repository to an export data file.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository references to export
     * @param userPref
     *            The user preference to use in the Repository export
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the export.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned.
     * @param projectionFlag
     *            The projection flag.
     * @param savedSetId
     *            The saved set to export
     * @param outputFormatId
     *            Output format used to export data
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long exportRepositoryOutputOptions(Session session, Repository rep, UserPreference userPref,
            SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId,
            long outputFormatId) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Calls the nine-argument exportRepository overload, with savedSetId and then
            // outputFormatId at the end. Three public methods here reach the same bean method name
            // and differ only in how many trailing arguments they pass.
            return repositorySSB.exportRepository(session, rep, userPref, searchConds, isAnd, projs, projectionFlag,
                                                  savedSetId, outputFormatId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Split File Export an existing Repository to an export data file.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository references to export
     * @param userPref
     *            The user preference to use in the Repository export
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the export.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned.
     * @param projectionFlag
     *            The projection flag.
     * @param savedSetId
     *            The saved set to export
     * @param outputFormatId
     *            Output format used to export data
     * @param splitOption
     *            The splitting option (not named splitFileOption: Axis matches an argument element of that name, the
     *            client's ninth, to the parameter of the same name before it places the others by position)
     * @return SOAP Job Identifier for the export process
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long exportRepositoryBySavedSetSplitFileOption(Session session, Repository rep, UserPreference userPref,
            SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId,
            long outputFormatId, long splitOption) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The bean method has its own name, exportRepositorySplitFileOption, with splitOption
            // last. The first nine arguments are in the same order as in
            // exportRepositoryOutputOptions.
            return repositorySSB.exportRepositorySplitFileOption(session, rep, userPref, searchConds, isAnd, projs,
                                                                 projectionFlag, savedSetId, outputFormatId,
                                                                 splitOption);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Generic export method.
     * 
     * @param session
     *            a valid user session credential
     * @param parmString
     *            detail parameters to perform the export activity
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long export(Session session, String parmString) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Generic export with a single parameter string, parallel to syncIn and
            // genRetailProds. The string is forwarded without being looked at.
            return repositorySSB.export(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Export an existing Repository to an export data file.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository references to export
     * @param userPref
     *            The user preference to use in the Repository export
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the export.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned.
     * @param projectionFlag
     *            The projection flag.
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long exportRepository(Session session, Repository rep, UserPreference userPref,
            SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Seven-argument base form. exportRepositoryBySavedSet and
            // exportRepositoryOutputOptions reach the same bean method name with extra trailing
            // arguments.
            return repositorySSB.exportRepository(session, rep, userPref, searchConds, isAnd, projs, projectionFlag);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the list of all users present within the federation.
     * 
     * @param session
     *            a valid user session credential
     * @return - An array of User value objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public User[] getUserList(Session session) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // No session or permission checks are made here; the bean receives the session exactly
            // as the client sent it.
            return serverSSB.getUserList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of users assigned to a Group within the federation.
     * 
     * @param session
     *            a valid user session credential
     * @param groupName
     *            - The Group Name
     * @return - An array of User Value Objects containing user names in the requested group
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public User[] getUsersByGroup(Session session, String groupName) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // groupName is forwarded unchanged. An unknown group gives whatever the bean returns
            // or throws, converted as usual.
            return serverSSB.getUsersByGroup(session, groupName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of defined Groups in the Federation.
     * 
     * @param session
     *            a valid user session credential
     * @return - An array of Group Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Group[] getGroupList(Session session) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Like getUserList, the only input is the session.
            return serverSSB.getGroupList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the list of defined Groups for a user.
     * 
     * @param session
     *            a valid user session credential
     * @param login
     *            - User login id
     * @return - An array of Group Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Group[] getGroupsByUser(Session session, String login) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // login names the user whose groups are requested; it is separate from the session,
            // which identifies the caller.
            return serverSSB.getGroupsByUser(session, login);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all repositories present within the federation.
     * 
     * @param session
     *            a valid user session credential
     * @return Repository[] Array of Repository Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Repository[] getRepositoryList(Session session) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Repository listings come from the repository bean, not the server bean used by the
            // user and group lookups above.
            return repositorySSB.getRepositoryList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all languages present within the federation.
     * 
     * @param session
     *            a valid user session credential
     * @return - An array of Language Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Language[] getLanguageList(Session session) throws RemoteException {

        try {

            // The language list is served by the server bean, even though the listings on either
            // side of it use the repository bean.
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return serverSSB.getLanguageList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all DAM use repositories present within the federation.
     * 
     * @param session
     *            a valid user session credential
     * @return Array of DAM Repository value objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Repository[] getDamUseRepositoryList(Session session) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Takes the same single session input as getRepositoryList but calls
            // getDamUseRepositoryList, so the two lists come from separate bean methods.
            return repositorySSB.getDamUseRepositoryList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get a Repository by its name.
     * 
     * @param session
     *            a valid user session credential
     * @param repositoryName
     *            The name of the repository to look up.
     * @param isMasterIndicator
     *            Indicates whether the master repository is requested
     * @return Repository value object.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Repository getRepositoryByName(Session session, String repositoryName, boolean isMasterIndicator)
            throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // isMasterIndicator is passed as the third argument. Name-matching rules such as case
            // sensitivity are up to the bean.
            return repositorySSB.getRepositoryByName(session, repositoryName, isMasterIndicator);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getRepositoryById
     * 
     * @param session
     *            a valid user session credential
     * @param repositoryId
     *            The repository id for the repository to look up
     * @return Repository value object
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Repository getRepositoryById(Session session, long repositoryId) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // repositoryId goes through as a primitive long here, unlike snapshotSavedSet, which
            // boxes it with new Long before calling the bean.
            return repositorySSB.getRepositoryById(session, repositoryId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of attributes associated with a specific repository.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository reference to get attributes for
     * @return Attribute [] Array of Attribute Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Attribute[] getRepositoryAttributeList(Session session, Repository rep) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The attribute array is returned as produced by the bean, for the repository given by
            // rep.
            return repositorySSB.getRepositoryAttributeList(session, rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of user preferences assigned to a repository and the user context.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository reference to get user preferences for
     * @return UserPreference [] Array of User Preference Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public UserPreference[] getUserPreferenceList(Session session, Repository rep) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Returns the preferences the bean reports for this repository. Which preferences
            // belong to this user is decided from the session by the bean.
            return repositorySSB.getUserPreferenceList(session, rep);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get a single user preference by name.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository reference to get user preferences for
     * @param userPreferenceName
     *            The user preference to look up.
     * @return User Preference value object.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public UserPreference getUserPreferenceByName(Session session, Repository rep, String userPreferenceName)
            throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // userPreferenceName is matched by the bean; no null or blank check happens in this
            // layer.
            return repositorySSB.getUserPreferenceByName(session, rep, userPreferenceName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getUserPreferenceAttributeList
     * 
     * @param session
     *            a valid user session credential
     * @param userPref
     *            The user preference reference to get attributes for
     * @return Array of Attribute Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Attribute[] getUserPreferenceAttributeList(Session session, UserPreference userPref) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Scoped by a UserPreference rather than a Repository, so the attribute list can be
            // narrower than getRepositoryAttributeList for the same repository.
            return repositorySSB.getUserPreferenceAttributeList(session, userPref);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get all attributes of an item given an id of that item and a repository that it is referenced under.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository the item is referenced from
     * @param itemId
     *            The item to return data for
     * @return Array of attribute key value pairs.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public KeyValuePair[] getItem(Session session, Repository rep, long itemId) throws RemoteException {
        try {

            // Item reads and writes use the item bean under its own lookup name.
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Returns the item's attributes as key/value pairs, exactly as the bean supplies them;
            // itemId is a primitive long and is not checked here.
            return itemSSB.getItem(session, rep, itemId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update or insert attribute values within an item, without triggering the external function.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository containing the item to be updated.
     * @param itemId
     *            The id of the item within the repository, to be updated.
     * @param attributeList
     *            List of attributeIds and associated values.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateItem(Session session, Repository rep, long itemId, KeyValuePair[] attributeList)
            throws RemoteException {
        try {
            // The flag is fixed to false, so this form never requests the external function.
            // Callers that need it call updateItemTriggerOption directly with true.
            boolean triggerExternalFunction = false;
            // Calls the public method on this same object, so the lookup and error conversion
            // happen inside it. A failure there is already a RemoteException, which the catch
            // below wraps again; because the inner one has no nested cause, its message text
            // passes through unchanged.
            updateItemTriggerOption(session, rep, itemId, attributeList, triggerExternalFunction);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Update or insert attribute values within an item.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The repository containing the item to be updated.
     * @param itemId
     *            The id of the item within the repository, to be updated.
     * @param attributeList
     *            List of attributeIds and associated values.
     * @param triggerExternalFunction
     *            whether the external function is triggered.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateItemTriggerOption(Session session, Repository rep, long itemId, KeyValuePair[] attributeList,
            boolean triggerExternalFunction) throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // The bean method is called updateItem and takes the trigger flag as its fifth
            // argument. Both updateItem and updateItemTriggerOption on this class end up here.
            itemSSB.updateItem(session, rep, itemId, attributeList, triggerExternalFunction);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update or insert specific attribute values within multiple items based on a search condition, without
     * triggering the external function.
     * 
     * @param session
     *            a valid user session credential
     * @param repository
     *            The item scope of the update
     * @param AttributesToUpdateXML
     *            The attributeId and AttributeValue will represent the data pair that you desire to update or insert
     * @param updateCondsXML
     *            The set of search conditions used to limit the number of items in the update.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long updateItems(Session session, Repository repository, KeyValuePair[] AttributesToUpdateXML,
            SearchCondition[] updateCondsXML, boolean isAnd) throws RemoteException {

        try {
            // Same pattern as updateItem: the trigger flag is fixed to false before the
            // TriggerOption form is called.
            boolean triggerExternalFunction = false;
            // The batch id returned by updateItemsTriggerOption is passed straight back. A failure
            // inside it is wrapped a second time with the same message text.
            return updateItemsTriggerOption(session, repository, AttributesToUpdateXML, updateCondsXML, isAnd,
                                            triggerExternalFunction);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update or insert specific attribute values within multiple items based on a search condition.
     * 
     * @param session
     *            a valid user session credential
     * @param repository
     *            The item scope of the update
     * @param AttributesToUpdateXML
     *            The attributeId and AttributeValue will represent the data pair that you desire to update or insert
     * @param updateCondsXML
     *            The set of search conditions used to limit the number of items in the update.
     * @param isAnd
     *            a flag indicating if search conditions are to be subtractive or additive results.
     * @param triggerExternalFunction
     *            whether the external function is triggered.
     * @return SOAP Batch Id for the batch job.
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long updateItemsTriggerOption(Session session, Repository repository,
            KeyValuePair[] AttributesToUpdateXML, SearchCondition[] updateCondsXML, boolean isAnd,
            boolean triggerExternalFunction) throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Returns the bean's batch id. AttributesToUpdateXML and updateCondsXML are arrays
            // despite their names, and they are forwarded without any conversion to or from XML
            // here.
            return itemSSB.updateItems(session, repository, AttributesToUpdateXML, updateCondsXML, isAnd,
                                       triggerExternalFunction);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Obtain the state of an item.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The item scope of this request
     * @param itemId
     *            The identifier of the Item
     * @param doValidation
     *            whether validation is performed
     * @return The item state Value Object
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public ItemState getItemState(Session session, Repository rep, long itemId, boolean doValidation)
            throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // doValidation is forwarded as given; whether and how validation runs is up to the
            // bean.
            return itemSSB.getItemState(session, rep, itemId, doValidation);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This method will change an existing Item Status to the specified values.
     * 
     * @param session
     *            a valid user session credential
     * @param rep
     *            The item scope of this request
     * @param itemId
     *            The Item Id the status values are to be set on
     * @param actionStatusCode
     *            New Action Status Code for the Item.
     * @param ignoreActionStatusCodeValue
     *            A flag indicating that the actionStatusCode value is ignored.
     * @param publicationStatusCode
     *            Publication status code to be applied.
     * @param ignorePublicationStatusCodeValue
     *            A flag indicating that the publicationStatusCode value is ignored.
     * @param recipientStateCode
     *            New Recipient State Code for the Item.
     * @param ignoreRecipientStateCodeValue
     *            A flag indicating that the recipientStateCode value is ignored.
     * @param subscriberStateCode
     *            New Subscriber State Code for the Item.
     * @param ignoreSubscriberStateCodeValue
     *            A flag indicating that the subscriberStateCode value is ignored.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void setItemState(Session session, Repository rep, long itemId, long actionStatusCode,
            boolean ignoreActionStatusCodeValue, long publicationStatusCode, boolean ignorePublicationStatusCodeValue,
            long recipientStateCode, boolean ignoreRecipientStateCodeValue, long subscriberStateCode,
            boolean ignoreSubscriberStateCodeValue) throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Each status code travels next to its ignore flag, in four long/boolean pairs after
            // itemId. Swapping two whole pairs would still compile, because the types repeat, so
            // the order must be kept in line with the bean signature by hand.
            itemSSB.setItemState(session, rep, itemId, actionStatusCode, ignoreActionStatusCodeValue,
                                 publicationStatusCode, ignorePublicationStatusCodeValue, recipientStateCode,
                                 ignoreRecipientStateCodeValue, subscriberStateCode, ignoreSubscriberStateCodeValue);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update the users existing password. The user is identified by the session used to authenticate.
     * 
     * @param session
     *            a valid user session credential
     * @param oldPassword
     *            old password
     * @param newPassword
     *            new password
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void changeUserPassword(Session session, String oldPassword, String newPassword) throws RemoteException {
        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Both passwords are handed to the server bean. Nothing is compared, checked or hashed
            // in this layer.
            serverSSB.changeUserPassword(session, oldPassword, newPassword);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Reloads the format attribute map on either the web server, the application server, or both. If both parameters
     * are set to false, neither map is reloaded.
     * 
     * @param session
     *            a valid user session credential
     * @param webServer
     *            If true, reloads the map on the webServer
     * @param appServer
     *            If true, reloads the map on the appServer
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void reloadFormatAttrMap(Session session, boolean webServer, boolean appServer) throws RemoteException {
        try {
            // The two flags are independent: true and true reloads the local map first, then the
            // remote one. Both calls sit in one try, so if the local reload throws, the remote
            // reload is skipped.
            if (webServer == true) {
                // Passes null as the argument. The session parameter is not used anywhere in this
                // method.
                DataCacheManager.reloadFormatAttrIdToFormatAttrMap(null);
            }
            if (appServer == true) {
                // Runs only when appServer is true and the local reload, if requested, returned
                // normally.
                DataCacheManager.reloadRemoteFormatAttrIdToFormatAttrMap(null);
            }
        } catch (Exception exception) {
            throw new RemoteException(exception.getMessage());
        }
    }

    /**
     * Gets all timestamps for the most recent cache clears for various object types on the server.
     * 
     * @param session
     *            a valid user session credential
     * @return the string containing all of the cache timestamps
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String getDataCacheClearTimestamps(Session session) throws RemoteException {
        try {
            // The only method in the class that uses the admin bean, under its own lookup name.
            AdminSSBRemote adminSSB = (AdminSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
            // Returns the bean's string as is. Its layout is not parsed or checked here.
            return adminSSB.getDataCacheClearTimestamps(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Clears data caches on the local server and the remote servers.
     * 
     * @param session
     *            a valid user session credential
     * @param objType
     *            the object type for which the cache will be cleared: "CODE_SET", "CATEGORY_ATTR_ASSOC",
     *            "PROFILE_ON_CLIENT", "ALL_ON_CLIENT"
     * @param objId
     *            the object id for the code set, category or profile
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void clearDataCache(Session session, String objType, long objId) throws RemoteException {
        try {
            // bs stays null unless one of the two branches that need a login session finds one.
            Bsession bs = null;

            // objType is compared case-insensitively, so "code_set" also selects this branch. A
            // value that matches none of the four names falls through, and the method returns
            // without doing anything and without reporting it. A null objType throws
            // NullPointerException here, which the outer catch converts into a RemoteException.
            if (objType.equalsIgnoreCase("CODE_SET")) {
                // A failure to find the login session is only printed. Processing continues with
                // bs still null rather than stopping.
                try {
                    // The SOAP session's id is boxed and used to fetch the matching server-side
                    // Bsession.
                    bs = EPIMUtility.getLoginSessionById(new Long(session.getSessionId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even when the lookup above failed, and then passes a null bs. The outcome
                // in that case depends on RemoteFacade.
                RemoteFacade.clearRemoteAndLocalCodeSetCache(new Long(objId), bs);
            } else if (objType.equalsIgnoreCase("CATEGORY_ATTR_ASSOC")) {
                // This branch and the next pass the SOAP Session itself instead of a Bsession, so
                // they need no session lookup first.
                RemoteFacade.removeDynamicAssocMap(session, new Long(objId));
            } else if (objType.equalsIgnoreCase("PROFILE_ON_CLIENT")) {
                // Note the argument order: the id comes first and the session second, the reverse
                // of removeDynamicAssocMap just above.
                RemoteFacade.removeLocalProfileCache(new Long(objId), session);
            } else if (objType.equalsIgnoreCase("ALL_ON_CLIENT")) {
                // Same lookup-and-continue handling as in the code-set branch.
                try {
                    bs = EPIMUtility.getLoginSessionById(new Long(session.getSessionId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // objId is not used in this branch; clearing is keyed only by the login session.
                RemoteFacade.clearRemoteAndLocalCache(bs);
            }
        } catch (Exception e) {
            // Failures from the RemoteFacade calls end up here. Failures from the inner session
            // lookups never do, because those are caught and printed above.
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Retrieves the code set matching given id.
     * 
     * @param codeSetId
     *            Id of the codeSet.
     * @return CodeSet
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSet getCodeSet(Session session, long codeSetId) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // codeSetId is a primitive long, forwarded unchanged, and the bean's CodeSet is
            // returned as is.
            return serverSSB.getCodeSet(session, codeSetId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all Code Sets.
     * 
     * @return Array of CodeSet value objects
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSet[] getCodeSetList(Session session) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Lists every code set the bean returns for this session; the array is not filtered
            // here.
            return serverSSB.getCodeSetList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getCodeSetDetail
     * 
     * @param session
     *            the session
     * @param codeSetId
     *            the code set id
     * @return array of code set details
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId) throws RemoteException {

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Calls the two-argument getCodeSetDetail on the bean. getCodeSetDetailOption and
            // getCodeSetDetailByName reach other overloads of the same bean method name.
            return serverSSB.getCodeSetDetail(session, codeSetId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getCodeSetDetail
     * 
     * @param session
     *            the session
     * @param codeSetId
     *            code set id
     * @param getProperties
     *            if properties need to be returned, true otherwise false
     * @return array of code set details
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] getCodeSetDetailOption(Session session, long codeSetId, boolean getProperties)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Three-argument overload, chosen by the boolean getProperties in third place.
            return serverSSB.getCodeSetDetail(session, codeSetId, getProperties);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Compare the code and codeSetId to retrieve the code value.
     * 
     * @param session
     *            the session
     * @param codeSetId
     *            the code set id
     * @param codeValue
     *            the code value
     * @param getProperties
     *            if properties need to be returned, true otherwise false
     * @return the code set detail
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail getSingleCodeSetDetailOption(Session session, long codeSetId, String codeValue,
            boolean getProperties) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The bean method is getSingleCodeSetCodeDetail. It returns one detail rather than an
            // array, with getProperties passed last.
            return serverSSB.getSingleCodeSetCodeDetail(session, codeSetId, codeValue, getProperties);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Searches code set details matching given search and search method parameters.
     * 
     * @param session
     *            the session
     * @param codeSetId
     *            code set id
     * @param searchValue
     *            the value to search
     * @param searchMethod
     *            the search method
     * @return array of code set details
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] searchCodeSetDetail(Session session, long codeSetId, String searchValue, String searchMethod)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // searchMethod is a string passed through unchanged. The values it may take are not
            // checked here.
            return serverSSB.searchCodeSetDetail(session, codeSetId, searchValue, searchMethod);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getCodeSetDetail
     * 
     * @param session
     *            the session
     * @param sCodeSetName
     *            the code set name
     * @return array of code set details
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] getCodeSetDetailByName(Session session, String sCodeSetName) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Same bean method name as getCodeSetDetail, selected by the String second argument
            // instead of a long.
            return serverSSB.getCodeSetDetail(session, sCodeSetName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Compare the code and codeSetId to retrieve the code value.
     * 
     * @param session
     *            the session
     * @param codeSetId
     *            codeSetId to perform search
     * @param code
     *            the code value
     * @return the code set detail
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The bean's getCodeSetDetailByCode is called with the id and code in the same order
            // as here.
            return serverSSB.getCodeSetDetailByCode(session, codeSetId, code);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Insert a new item into a repository.
     * 
     * @param session
     *            the session
     * @param repository
     *            The Repository to create the item within.
     * @param AttributesToUpdateXML
     *            Product Information Attribute names and data values
     * @return The Item Identifier for the newly created Item.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long createItem(Session session, Repository repository, KeyValuePair[] AttributesToUpdateXML)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Returns the new item id from the bean. This form requests no duplicate check;
            // createItemDuplicateCheck passes an explicit checkForDuplicates value instead.
            return itemSSB.createItem(session, repository, AttributesToUpdateXML);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Insert a new item into a repository with a duplicate check option.
     * 
     * @param session
     *            the session
     * @param rep
     *            The Repository to create the item within.
     * @param AttributesToUpdateXML
     *            Product Information Attribute names and data values
     * @param checkForDuplicates
     *            the duplicate check indicator
     * @return The Item Identifier for the newly created Item.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long createItemDuplicateCheck(Session session, Repository rep, KeyValuePair[] AttributesToUpdateXML,
            long checkForDuplicates) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // checkForDuplicates is a long code, not a boolean, and goes through unchanged.
            return itemSSB.createItemDuplicateCheck(session, rep, AttributesToUpdateXML, checkForDuplicates);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Add or set an item.
     * 
     * @param session
     *            the session
     * @param parmString
     *            detail parameters to perform the storeItem activity
     * @return long - item Id
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long storeItem(Session session, String parmString) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // The whole add-or-set request is in parmString. The returned long is the item id the
            // bean reports.
            return itemSSB.storeItem(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update a product item.
     * 
     * @param session
     *            the session
     * @param params
     *            detail parameters to perform the updateProduct activity
     * @return ApiReturnStatus - return status value
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public ApiReturnStatus updateProduct(Session session, String params) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // The ApiReturnStatus object is the bean's, returned unchanged. Exceptions from the
            // bean are still converted to RemoteException.
            return itemSSB.updateProduct(session, params);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform a search to find all item IDs that match specific search parameters.
     * 
     * @param session
     *            the session
     * @param repository
     *            Repository to perform the search in.
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the search.
     * @param isAnd
     *            a flag indicating if searchConds are to be subtractive or additive results.
     * @return List of IDs for the items.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long[] searchItemByRepository(Session session, Repository repository, SearchCondition[] searchConds,
            boolean isAnd) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // isAnd is forwarded as given, and the bean decides how the conditions combine. The
            // long array of ids is returned as is.
            return itemSSB.searchItemByRepository(session, repository, searchConds, isAnd);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform a search to find all item IDs that match specific search parameters.
     * 
     * @param session
     *            the session
     * @param userPreference
     *            UserPreference to perform the search in.
     * @param searchConds
     *            The set of search conditions used to limit the number of items in the search.
     * @param isAnd
     *            a flag indicating if searchConds are to be subtractive or additive results.
     * @return List of IDs for the items.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long[] searchItemByUserPreference(Session session, UserPreference userPreference,
            SearchCondition[] searchConds, boolean isAnd) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Same search as searchItemByRepository, but scoped by a UserPreference instead of a
            // Repository.
            return itemSSB.searchItemByUserPreference(session, userPreference, searchConds, isAnd);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delete an item from a repository
     * 
     * @param session
     *            session
     * @param repository
     *            repository
     * @param itemId
     *            itemId
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void deleteItem(Session session, Repository repository, long itemId) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Deletes a single item. The method returns nothing, so a successful delete is a call
            // that does not throw.
            itemSSB.deleteItem(session, repository, itemId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delete all items from a repository
     * 
     * @param session
     *            session
     * @param repository
     *            repository
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void deleteAllRepositoryData(Session session, Repository repository) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Deletes every item of the repository in a single bean call. No confirmation or count
            // check is made in this layer.
            itemSSB.deleteAllRepositoryData(session, repository);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform a search to find all item IDs that match a text search configuration.
     * 
     * @param session
     *            session
     * @param repository
     *            repository to perform the search in.
     * @param userPreference
     *            UserPreference to perform the search in.
     * @param textSearchConfig
     *            text search configuration
     * @return item ids
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long[] searchItemByConfig(Session session, Repository repository, UserPreference userPreference,
            TextSearchConfig textSearchConfig) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Both repository and userPreference are passed. Which of them narrows the search is
            // decided by the bean.
            return itemSSB.searchItemByConfig(session, repository, userPreference, textSearchConfig);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform a search to find all item IDs that match a keyword.
     * 
     * @param session
     *            session
     * @param repository
     *            Repository to perform the search in.
     * @param userPreference
     *            UserPreference to perform the search in.
     * @param textQuery
     *            search keyword string
     * @return item ids
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long[] searchItemByKeyword(Session session, Repository repository, UserPreference userPreference,
            String textQuery) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // textQuery is forwarded as a raw keyword string, with no escaping or trimming in this
            // layer.
            return itemSSB.searchItemByKeyword(session, repository, userPreference, textQuery);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getTextSearchConfigList
     * 
     * @param session
     *            session
     * @param repository
     *            repository
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Returns configurations of the TextSearchConfig type that searchItemByConfig accepts.
            return itemSSB.getTextSearchConfigList(session, repository);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delist an item within a repository.
     * 
     * @param session
     *            the session
     * @param repository
     *            The repository containing the item.
     * @param itemId
     *            The id of the item within the repository.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void delistItem(Session session, Repository repository, long itemId) throws RemoteException {
        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Delisting goes through its own bean method, separate from deleteItem, with the same
            // three arguments.
            itemSSB.delistItem(session, repository, itemId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get status of a job.
     * 
     * @param session
     *            a valid user session
     * @param jobId
     *            The job identifier used to represent the integration or export process.
     * @return the job status
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String getJobStatus(Session session, long jobId) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // jobId is the kind of id returned by the batch methods in this class, such as export
            // or syncIn. The status comes back as a string, not as a structured value.
            return serverSSB.getJobStatus(session, jobId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This method will force termination of a process.
     * 
     * @param session
     *            a valid user session
     * @param jobId
     *            The job identifier used to represent the integration or export process.
     * @return the abort result
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public boolean abortJob(Session session, long jobId) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Returns the bean's boolean. A false result is passed back as false, not turned into
            // an exception.
            return serverSSB.abortJob(session, jobId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());

        }
    }

    /**
     * Get the Dependent Attribute Code set list for a parent Code value.
     * 
     * @param session
     *            session
     * @param codeSetId
     *            codeSetId
     * @param parentCodeValue
     *            parentCode
     * @return A list of CodeSetDetail objects
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, long codeSetId, String parentCodeValue)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Form of getLowerLevelCodeSetDetail that takes the long codeSetId.
            return serverSSB.getLowerLevelCodeSetDetail(session, codeSetId, parentCodeValue);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the Lower Level (Dependent Attribute) Code set list for a parent Code value given the parent code set name.
     * 
     * @param session
     *            session
     * @param parentCodeSetName
     *            parentCodeSetName
     * @param parentCodeValue
     *            parentCode
     * @return A list of CodeSetDetail objects
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetailByName(Session session, String parentCodeSetName,
            String parentCodeValue) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Same bean method name, selected by a String parent code set name in second place.
            return serverSSB.getLowerLevelCodeSetDetail(session, parentCodeSetName, parentCodeValue);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the media groups available in the system.
     * 
     * @param session
     *            session
     * @return MediaGroup[]
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public MediaGroup[] getMediaGroupList(Session session) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Media group listing uses the server bean, like all the media methods below.
            return serverSSB.getMediaGroupList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform a search for media in the system that matches the specified conditions.
     * 
     * @param session
     *            - a valid session
     * @param criteria
     *            - the search predicates
     * @return Media[]
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Media[] searchMedia(Session session, String criteria) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // criteria is a predicate string passed through unparsed. Its syntax is enforced, if
            // at all, by the bean.
            return serverSSB.searchMedia(session, criteria);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the item reference details for the attached media file.
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @return MediaReference[]
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public MediaReference[] getMediaReferenceList(Session session, long mediaId) throws RemoteException {

        try {
            // Although the variable is named itemSSB, it holds the server bean; every media method
            // here calls the server bean.
            ServerSSBRemote itemSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return itemSSB.getMediaReferenceList(session, mediaId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the binary data of the attached media file.
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @return byte[]
     * @throws RemoteException
     *             on validation or system error.
     */
    public byte[] getMediaContentAsByteArray(Session session, long mediaId) throws RemoteException {

        try {
            ServerSSBRemote itemSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Returns the raw bytes. getMediaContent below calls the same bean method and then
            // wraps the bytes for transfer as an attachment. This method carries no @Override,
            // unlike its neighbours.
            return itemSSB.getMediaContent(session, mediaId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the binary data of the attached media file.
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @return DataHandler
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public DataHandler getMediaContent(Session session, long mediaId) throws RemoteException {

        try {

            ServerSSBRemote itemSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The whole content is held in memory as one array before it is wrapped.
            byte[] data = itemSSB.getMediaContent(session, mediaId);

            // The type is always application/octet-stream, whatever the media really is, so the
            // data source gives clients no more specific content type.
            ByteArrayDataSource ds = new ByteArrayDataSource(data, "application/octet-stream");
            // The DataHandler over the byte-array data source is the JavaBeans Activation type
            // that SOAP attachments use.
            return new DataHandler(ds);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Create a media instance via url
     * 
     * @param session
     *            a valid user session
     * @param mediaHolder
     *            holder of the media; receives the created media
     * @param url
     *            The url of the content
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void createMediaByURL(Session session, MediaHolder mediaHolder, String url) throws RemoteException {

        try {

            ServerSSBRemote itemSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // mediaHolder.value is the input description sent to the bean. A null holder throws
            // NullPointerException here, which is converted like any other failure.
            Media mediaHold = itemSSB.createMedia(session, mediaHolder.value, url);
            // The holder is overwritten only after the bean call returns, so on failure the
            // caller's original value is left in place.
            mediaHolder.value = mediaHold;

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Create a media instance from binary data
     * 
     * @param session
     *            a valid user session
     * @param mediaHolder
     *            holder of the media; receives the created media
     * @param mediaContent
     *            Attached file object.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void createMedia(Session session, MediaHolder mediaHolder, DataHandler mediaContent) throws RemoteException {

        try {

            // The bean is looked up before the attachment is read, so a lookup failure leaves the
            // stream unread.
            ServerSSBRemote itemSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // mediaContent must not be null; this getInputStream call is its first use.
            InputStream is = mediaContent.getInputStream();
            // readAll drains the stream fully into one array. A 20,000-byte attachment, for
            // example, becomes a 20,000-element array before anything is sent to the bean.
            byte[] byteArray = readAll(is);
            // Calls the bean's createMedia overload that takes a byte array, not the URL string
            // form used by createMediaByURL.
            Media mediaFile = itemSSB.createMedia(session, mediaHolder.value, byteArray);
            // As with the URL form, the holder receives the bean's Media only after success.
            mediaHolder.value = mediaFile;

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update a media instance via url.
     * 
     * @param session
     *            a valid user session
     * @param mediaHolder
     *            holder of the media; receives the updated media
     * @param url
     *            The url of the content
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateMediaByURL(Session session, MediaHolder mediaHolder, String url) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Passing a String as the third argument selects the URL overload of updateMedia.
            Media mediaHold = serverSSB.updateMedia(session, mediaHolder.value, url);
            // On success the holder's value is replaced with the Media returned by the bean; on
            // failure it is left untouched.
            mediaHolder.value = mediaHold;

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update a media instance from binary data.
     * 
     * @param session
     *            a valid user session
     * @param mediaHolder
     *            holder of the media; receives the updated media
     * @param mediaContent
     *            Attached file object.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateMedia(Session session, MediaHolder mediaHolder, DataHandler mediaContent) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Same read-then-send steps as createMedia, here for an existing media item.
            InputStream is = mediaContent.getInputStream();
            byte[] byteArray = readAll(is);
            // The byte-array overload of updateMedia, as opposed to the String URL form above.
            Media media = serverSSB.updateMedia(session, mediaHolder.value, byteArray);
            // The holder is updated only after the bean returns.
            mediaHolder.value = media;

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Perform an update of the content of an existing media file via url.
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @param url
     *            The url of the content
     * @return Media
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Media updateMediaContentByURL(Session session, long mediaId, String url) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Identified by mediaId instead of a holder. The updated Media is returned as a value
            // rather than written back into a holder.
            return serverSSB.updateMediaContent(session, mediaId, url);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update the binary content of an existing media file.
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @param data
     *            Attached file object.
     * @return Media
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Media updateMediaContent(Session session, long mediaId, DataHandler data) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Here the attachment parameter is named data, not mediaContent, but the stream is
            // read the same way.
            InputStream is = data.getInputStream();
            byte[] byteArray = readAll(is);
            // The bean's byte-array updateMediaContent overload is called with mediaId and the
            // full content.
            return serverSSB.updateMediaContent(session, mediaId, byteArray);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update the meta data of an existing media file.
     * 
     * @param session
     *            a valid user session
     * @param mediaHolder
     *            holder of the media; receives the updated media
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateMediaMetaData(Session session, MediaHolder mediaHolder) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Only the holder's current value is sent; no content or URL is involved.
            Media mediaHold = serverSSB.updateMediaMetaData(session, mediaHolder.value);
            // The holder receives the Media the bean returns, replacing what the caller passed in.
            mediaHolder.value = mediaHold;

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Deletes a single media based on a unique id
     * 
     * @param session
     *            a valid user session
     * @param mediaId
     *            The unique Id of the media file.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void deleteMedia(Session session, long mediaId) throws RemoteException {

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Returns nothing; a successful delete is a call that does not throw.
            serverSSB.deleteMedia(session, mediaId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * this method will update all items returned by a keyword search with provided attributes and their values
     * 
     * @param session
     *            session
     * @param repository
     *            repository to be used
     * @param AttributesToUpdateXML
     *            attribute name value pairs
     * @param searchString
     *            simple text search string
     * @return batch status
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long updateItemsByKeywordSearch(Session session, Repository repository,
            KeyValuePair[] AttributesToUpdateXML, String searchString) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Unlike updateItems, there is no trigger flag here, and searchString takes the place
            // of the condition array.
            return itemSSB.updateItemsByKeywordSearch(session, repository, AttributesToUpdateXML, searchString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Runs a search on a repository and provides item XML results.
     * 
     * @param session
     *            session
     * @param repository
     *            The repository to perform the search on.
     * @param searchConds
     *            An array of search conditions.
     * @param orderStruct
     *            An array of sort conditions.
     * @param isAnd
     *            Boolean indicating that the set of search conditions is to use an 'and' between each condition.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned by the search
     *            criteria.
     * @param start
     *            starting record position
     * @param end
     *            ending record position
     * @return An XML string containing the results of the search.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String searchItem(Session session, Repository repository, SearchCondition[] searchConds,
            SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // start and end are forwarded as longs with no check that start does not exceed end.
            return itemSSB.searchItem(session, repository, searchConds, orderStruct, isAnd, projs, start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Passes all six arguments unchanged to getItemVariant on the item bean and returns the string
     * it produces. The parent item, the link relationship name and the two key/value arrays are
     * the whole input, and nothing is checked here.
     */
    @Override
    public String getItemVariant(Session session, Repository productRepo, String linkRelationshipName, long parentItemId,
            KeyValuePair[] variantValues, KeyValuePair[] additionalAttributePairs) throws RemoteException {

        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            return itemSSB.getItemVariant(session, productRepo, linkRelationshipName, parentItemId, variantValues,
                                          additionalAttributePairs);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * A generic search method by WebServices.
     * 
     * @param session
     *            session
     * @param parmString
     *            detail parameters to perform the searchItem activity
     * @return A string containing the results of the search.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String search(Session session, String parmString) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Calls the bean's two-argument searchItem overload. The public name search differs
            // from the bean method name.
            return itemSSB.searchItem(session, parmString);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Runs a saved set search and provides item XML results.
     * 
     * @param session
     *            session
     * @param VO
     *            The saved set to search.
     * @param searchConds
     *            An array of search conditions.
     * @param orderStruct
     *            An array of sort conditions.
     * @param isAnd
     *            Boolean indicating that the set of search conditions is to use an 'and' between each condition.
     * @param projs
     *            The set of column reporting specifiers used to indicate the exact data returned by the search
     *            criteria.
     * @param start
     *            starting record position
     * @param end
     *            ending record position
     * @return An XML string containing the results of the search.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String searchItemBySavedSet(Session session, SavedSet VO, SearchCondition[] searchConds,
            SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // Same bean method name as searchItem above, but with a SavedSet in second place, so
            // overload resolution picks the saved-set form.
            return itemSSB.searchItem(session, VO, searchConds, orderStruct, isAnd, projs, start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Obtain the list of Subscription Value Objects available to an authenticated session.
     * 
     * @param session
     *            a valid user session credential.
     * @return A list of Subscription Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Subscription[] getSubscriptionList(Session session) throws RemoteException {

        // The local variable is only a staging point; the result is returned as soon as it is
        // assigned.
        Subscription[] subscriptions = null;

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // The list is whatever the bean reports for this session, unfiltered.
            subscriptions = serverSSB.getSubscriptionList(session);

            return subscriptions;

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Add a subscription to the system and return its identifier.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionVO
     *            The subscription object to be created.
     * @return long Returns the identifier assigned to the newly created subscription.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long createSubscription(Session session, Subscription subscriptionVO) throws RemoteException {

        // The starting 0 is never returned, because any failure throws before the final return.
        // The caller gets either the bean's id or an exception.
        Long retValue = new Long(0);

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // The bean's result is held in a Long until after the try block.
            retValue = serverSSB.createSubscription(session, subscriptionVO);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }

        // Unboxing happens after the try block, outside the exception conversion.
        return retValue.longValue();
    }

    /**
     * Deletes a subscription from the system.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionId
     *            The identifier for the subscription to be deleted.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void deleteSubscription(Session session, long subscriptionId) throws RemoteException {
        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // subscriptionId is a primitive long; the method returns nothing.
            serverSSB.deleteSubscription(session, subscriptionId);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Update the state of a subscription within the system.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionId
     *            The identifier of the subscription to be updated.
     * @param status
     *            The new state to be assigned to the subscription.
     * @param errorMessage
     *            A text message for the new state.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateSubscriptionState(Session session, long subscriptionId, int status, String errorMessage)
            throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // status is an int here, while most codes in this class are longs, and it is forwarded
            // as an int.
            serverSSB.updateSubscriptionState(session, subscriptionId, status, errorMessage);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Update a subscription.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionVO
     *            The subscription object to be updated.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateSubscription(Session session, Subscription subscriptionVO) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The whole Subscription object is sent, not just changed fields.
            serverSSB.updateSubscription(session, subscriptionVO);
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Subscribes to a subscription within the system.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionId
     *            The identifier of the subscription.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void subscribeSubscription(Session session, long subscriptionId) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Subscribing is identified only by subscriptionId; the subscribing user comes from
            // the session.
            serverSSB.subscribeSubscription(session, subscriptionId);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Unsubscribes from a subscription within the system.
     * 
     * @param session
     *            a valid user session credential
     * @param subscriptionId
     *            The identifier of the subscription.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void unsubscribeSubscription(Session session, long subscriptionId) throws RemoteException {

        try {

            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // Counterpart of subscribeSubscription, with the same single id input.
            serverSSB.unsubscribeSubscription(session, subscriptionId);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Get the list of all repository groups.
     * 
     * @param session
     *            the session
     * @return The Array of RepositoryGroup Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public RepositoryGroup[] getRepositoryGroupList(Session session) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Takes only the session; the group array is returned as produced.
            return repositorySSB.getRepositoryGroupList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all the domains present within the federation.
     * 
     * @param session
     *            the session
     * @return The array of Domain objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Domain[] getDomainList(Session session) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Domain listing uses the repository bean, like the group and publication-context
            // listings next to it.
            return repositorySSB.getDomainList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all the domain views for a given domain present within the federation.
     * 
     * @param session
     *            the session
     * @param domainId
     *            domain identifier
     * @return The array of DomainView objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public DomainView[] getDomainViewList(Session session, long domainId) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // domainId is a primitive long forwarded unchanged.
            return repositorySSB.getDomainViewList(session, domainId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the domain view for a given domain.
     * 
     * @param session
     *            the session
     * @param domainId
     *            domain identifier
     * @return The DomainView object.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public DomainView getDomainView(Session session, long domainId) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Same domainId input as getDomainViewList, but returns a single view.
            return repositorySSB.getDomainView(session, domainId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all publication context groups present within the federation.
     * 
     * @param session
     *            the session
     * @return The array of PubContextGroup Value Objects.
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public PubContextGroup[] getPubContextGroupList(Session session) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Only the session is needed, and the array is returned as is.
            return repositorySSB.getPubContextGroupList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of repositories present within the repository group.
     * 
     * @param session
     *            the session
     * @param repositoryGroupName
     *            groupName
     * @return The array of Repository objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public Repository[] getRepositoryListByGroupName(Session session, String repositoryGroupName)
            throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Name-based listing: repositoryGroupName is matched by the bean, not checked here.
            return repositorySSB.getRepositoryListByGroupName(session, repositoryGroupName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all the Savedsets for the user for a repository.
     * 
     * @param session
     *            the session
     * @param repsotiory
     *            The repository for which to find the Saved Sets.
     * @return The array of SavedSet VO objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public SavedSet[] getSavedSetList(Session session, Repository repsotiory) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The parameter is spelled repsotiory and is passed as the second argument, selecting
            // the Repository overload of getSavedSetList.
            return repositorySSB.getSavedSetList(session, repsotiory);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the list of all the Savedsets for the user.
     * 
     * @param sharedInd
     *            the shared indicator
     * @return The array of SavedSet VO objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public SavedSet[] getAllSavedSetList(Session session, int sharedInd) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Calls getSavedSetList with an int second argument, so the shared-indicator overload
            // is used instead of the Repository one.
            return repositorySSB.getSavedSetList(session, sharedInd);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getAllImportConfigList
     * 
     * @param session
     *            session
     * @return A list of ImportConfig objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public ImportConfig[] getAllImportConfigList(Session session) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // Lists every import configuration the bean reports for the session.
            return repositorySSB.getAllImportConfigList(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the Savedset object for SavedSetId.
     * 
     * @param session
     *            the session
     * @param savedSetId
     *            The savedSetId for which to find the Saved Object.
     * @return The SavedSet VO objects.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public SavedSet getSavedSet(Session session, long savedSetId) throws RemoteException {
        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // savedSetId is a primitive long, forwarded as is.
            return repositorySSB.getSavedSet(session, savedSetId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Does saved set exist in the Repository
     * 
     * @param savedSetName
     *            The SavedSet name to look for.
     * @param repName
     *            The name of the repository to look in.
     * @return true if the savedSet exists in the Repository, false otherwise.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public boolean doesSavedSetExist(Session session, String savedSetName, String repName) throws RemoteException {

        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Returns the bean's boolean. The lookup uses two names, not ids.
            return repositorySSB.doesSavedSetExist(session, savedSetName, repName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Update a saved set instance within a repository.
     * 
     * @param session
     *            a valid user session credential.
     * @param saveset
     *            The SavedSet object to be updated.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void updateSavedSet(Session session, SavedSet saveset) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The whole SavedSet object is sent for the update.
            repositorySSB.updateSavedSet(session, saveset);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Sends a saved set workflow action.
     * 
     * @param session
     *            a valid session
     * @param rep
     *            the repository
     * @param taskId
     *            the workflow action
     * @param workflowDataGlobal
     *            the workflow properties
     * @param processTokenList
     *            the workflow parameters
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void savedSetWorkflowSend(Session session, Repository rep, long taskId, KeyValuePair[] workflowDataGlobal,
            String[] processTokenList) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // taskId, the key/value workflow data and the token list are forwarded in order
            // without any check.
            repositorySSB.savedSetWorkflowSend(session, rep, taskId, workflowDataGlobal, processTokenList);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Add a saved set instance to a repository.
     * 
     * @param session
     *            a valid user session credential.
     * @param saveset
     *            The SavedSet object to be added.
     * @return the id of the new saved set
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long createSavedSet(Session session, SavedSet saveset) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Returns the new saved set's id as produced by the bean.
            return repositorySSB.createSavedSet(session, saveset);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delete a saved set instance within a repository.
     * 
     * @param session
     *            a valid user session credential.
     * @param saveset
     *            The SavedSet object to be Deleted.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void deleteSavedSet(Session session, SavedSet saveset) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Identified by the SavedSet object rather than by an id.
            repositorySSB.deleteSavedSet(session, saveset);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Add items to an existing saved set
     * 
     * @param VO
     *            the saved set
     * @param itemIdList
     *            the item ids to add
     * @exception RemoteException
     */
    @Override
    public void addItemsToSavedSet(Session session, SavedSet VO, long[] itemIdList) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // itemIdList is sent as a long array; an empty array or repeated ids are passed along
            // as they come.
            repositorySSB.addItemsToSavedSet(session, VO, itemIdList);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Remove Items from a saved set
     * 
     * @param VO
     *            the saved set
     * @param itemIdList
     *            the item ids to remove
     * @exception RemoteException
     */
    @Override
    public void removeItemsFromSavedSet(Session session, SavedSet VO, long[] itemIdList) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Mirror of addItemsToSavedSet, with the same arguments.
            repositorySSB.removeItemsFromSavedSet(session, VO, itemIdList);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getItemIdsBySavedSetId
     * 
     * @param savedSetId
     *            The SavedSet ID needed to extract items associated with that SavedSet.
     * @param session
     *            a valid user session
     * @return the item ids
     */
    @Override
    public long[] getItemIdsBySavedSetId(long savedSetId, Session session) throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The session comes last here and in getItemIdsBySavedSetName, the reverse of the rest
            // of the class, and the bean methods use the same order.
            return sSBRemote.getItemIdsBySavedSetId(savedSetId, session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getItemIdsBySavedSetName
     * 
     * @param session
     *            a valid user session
     * @param savedSetName
     *            The SavedSet Name needed to get items associated with that SavedSet.
     * @param repositoryId
     *            The repositoryId to use.
     * @return the item ids
     */
    @Override
    public long[] getItemIdsBySavedSetName(String savedSetName, long repositoryId, Session session)
            throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // savedSetName and repositoryId together identify the saved set; the session is again
            // the last argument.
            return sSBRemote.getItemIdsBySavedSetName(savedSetName, repositoryId, session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getItemPendingRequestList
     * 
     * @param session
     *            a valid user session
     * @param itemId
     *            The itemId for the repository item
     * @param effectiveDateFrom
     *            The effective from date
     * @param effectiveDateTo
     *            The effective to date
     * @param expirationDateFrom
     *            The expiration from date
     * @param expirationDateTo
     *            The expiration to date
     * @param createdBy
     *            The created by identifier
     * @param appliedStatusCode
     *            The applied status code
     * @return PendRequest[]
     */
    @Override
    public PendRequest[] getItemPendingRequestList(Session session, long itemId, String effectiveDateFrom,
            String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy,
            String appliedStatusCode) throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The dates travel as strings, so their format is checked, if at all, by the bean;
            // createdBy is a long.
            return sSBRemote.getItemPendingRequestList(session, itemId, effectiveDateFrom, effectiveDateTo,
                                                       expirationDateFrom, expirationDateTo, createdBy,
                                                       appliedStatusCode);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getRepositoryPendingRequestItemsList
     * 
     * @param session
     *            a valid user session
     * @param rep
     *            The repository
     * @param effectiveDateFrom
     *            The effective from date
     * @param effectiveDateTo
     *            The effective to date
     * @param expirationDateFrom
     *            The expiration from date
     * @param expirationDateTo
     *            The expiration to date
     * @param createdBy
     *            The created by identifier
     * @param appliedStatusCode
     *            The applied status code
     * @return long[] - An array of ids of items within the repository.
     */
    @Override
    public long[] getRepositoryPendingRequestItemsList(Session session, Repository rep, String effectiveDateFrom,
            String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy,
            String appliedStatusCode) throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Same filters as getItemPendingRequestList, but scoped by repository, and it returns
            // item ids instead of request objects.
            return sSBRemote.getRepositoryPendingRequestItemsList(session, rep, effectiveDateFrom, effectiveDateTo,
                                                                  expirationDateFrom, expirationDateTo, createdBy,
                                                                  appliedStatusCode);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * exportPendingRequest
     * 
     * @param session
     *            session
     * @param rep
     *            The repository
     * @param effectiveDateFrom
     *            The effective from date
     * @param effectiveDateTo
     *            The effective to date
     * @param expirationDateFrom
     *            The expiration from date
     * @param expirationDateTo
     *            The expiration to date
     * @param createdBy
     *            The created by identifier
     * @param appliedStatusCode
     *            The applied status code
     * @return long - Batch Job Id
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long exportPendingRequest(Session session, Repository rep, String effectiveDateFrom,
            String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy,
            String appliedStatusCode) throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Same eight filter arguments as getRepositoryPendingRequestItemsList; the result is a
            // batch job id.
            return sSBRemote.exportPendingRequest(session, rep, effectiveDateFrom, effectiveDateTo, expirationDateFrom,
                                                  expirationDateTo, createdBy, appliedStatusCode);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * importPendingRequest
     * 
     * @param session
     *            session
     * @param rep
     *            The repository
     * @param fileName
     *            The file to import
     * @param transactionTypeCode
     *            The transaction type code
     * @return long - Batch Job Id
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long importPendingRequest(Session session, Repository rep, String fileName, String transactionTypeCode)
            throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // fileName and transactionTypeCode are forwarded unchanged; the result is the bean's
            // job id.
            return sSBRemote.importPendingRequest(session, rep, fileName, transactionTypeCode);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * updatePendingRequest
     * 
     * @param session
     *            session
     * @param pendingRequest
     *            the pending request
     * @return PendRequestValidationResult
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public PendRequestValidationResult updatePendingRequest(Session session, PendRequest pendingRequest)
            throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Returns the bean's validation result object rather than a plain success flag.
            return sSBRemote.updatePendingRequest(session, pendingRequest);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * pendingRequestWorkflowSend
     * 
     * @param session
     *            session for the current user
     * @param rep
     *            pending request repository
     * @param taskId
     *            the workflow action
     * @param workflowDataGlobal
     *            workflowDataGlobal
     * @param processTokenList
     *            processTokenList
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void pendingRequestWorkflowSend(Session session, Repository rep, long taskId,
            KeyValuePair[] workflowDataGlobal, String[] processTokenList) throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // Same argument pattern as savedSetWorkflowSend, but applied to pending requests.
            sSBRemote.pendingRequestWorkflowSend(session, rep, taskId, workflowDataGlobal, processTokenList);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * createPendRequest
     * 
     * @param session
     *            session
     * @param pendingRequest
     *            the pending request
     * @return PendRequestValidationResult
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public PendRequestValidationResult createPendRequest(Session session, PendRequest pendingRequest)
            throws RemoteException {
        try {
            RepositorySSBRemote sSBRemote = (RepositorySSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The public name createPendRequest maps to the bean's createPendingRequest.
            return sSBRemote.createPendingRequest(session, pendingRequest);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * delete a pending request
     * 
     * @param VO
     *            the pending request
     * @exception RemoteException
     */
    @Override
    public void deletePendingRequest(Session session, PendRequest VO) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // The request is identified by the whole PendRequest object.
            repositorySSB.deletePendingRequest(session, VO);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * call this method to execute a Stored Procedure on the database
     * 
     * @param session
     *            - The Session of the logged in user
     * @param spName
     *            - Stored Procedure Name
     * @param spReturnType
     *            - The Data Type for the Return Data
     * @param resultSetFlag
     *            - the result set indicator
     * @param spParameters
     *            - Input Parameters for the Stored Procedure
     * @param tagNames
     *            - Column Names for the Returned Result Set
     * @return String
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String executeStoredProcedure(Session session, String spName, String spReturnType, long resultSetFlag,
            Parameter[] spParameters, String[] tagNames) throws RemoteException {

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // The procedure name, return type, flag, parameters and tag names are passed through
            // unchanged, and the bean's result string is returned.
            return serverSSB.executeStoredProcedure(session, spName, spReturnType, resultSetFlag, spParameters, tagNames);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Creates a code detail through the server bean and then evicts that code set from the profile
     * cache, so the next read reloads it. The eviction runs only if the create call returns
     * normally, since a throw jumps straight to the catch.
     */
    @Override
    public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail codeDetail) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // This create must come before the cache eviction: evicting first could let a read
            // refill the cache from data that does not yet include the new detail.
            serverSSB.createCodeSetDetail(session, codeSetId, codeDetail);

            // clear codeset cache so that new codeset gets re-cached
            ProfileFacade.getInstance().removeFromCodeSetCache(new Long(codeSetId));
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Updates the detail identified by codeSetId and code through the server bean. Unlike
     * createCodeSetDetail, it makes no local cache call.
     */
    @Override
    public void updateCodeSetDetail(Session session, long codeSetId, String code, CodeSetDetail codeDetail)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.updateCodeSetDetail(session, codeSetId, code, codeDetail);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Deletes one code from a code set through the server bean. Like the update, it leaves the
     * local profile cache alone.
     */
    @Override
    public void deleteCodeSetDetail(Session session, long codeSetId, String code) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.deleteCodeSetDetail(session, codeSetId, code);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Get the tree from the enableTreeNode starting point.
     * 
     * @param session
     *            a valid session
     * @param tree
     *            The starting tree node.
     * @exception RemoteException
     */
    @Override
    public EnableTreeNode[] getEnableTree(Session session, EnableTreeNode tree) throws RemoteException {

        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // tree is the starting node passed to the bean; the node array comes back unchanged.
            return serverSSBRemote.getEnableTree(session, tree);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the sub-tree (segmented) from the enableTree starting point.
     * 
     * @param repository
     *            The Repository to get the enable tree segment for.
     * @param taxonomyName
     *            The taxonomy name to get the enable tree segment for.
     * @param nodeValue
     *            The current node value.
     * @param uncategorizedInd
     *            The uncategorized indicator.
     * @param activeInd
     *            The active indicator.
     * @param start
     *            The start position of the hierarchy.
     * @param end
     *            The end position of the hierarchy.
     * @exception RemoteException
     */
    @Override
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName,
            String nodeValue, long uncategorizedInd, long activeInd, long start, long end) throws RemoteException {

        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // nodeValue is a String in fourth place. start and end bound the segment and are not
            // checked against each other here.
            return serverSSBRemote.getEnableTreeSegment(session, repository, taxonomyName, nodeValue, uncategorizedInd,
                                                        activeInd, start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the sub-tree (segmented) from the enableTree starting point, given by node id.
     * 
     * @param repository
     *            The Repository to get the enable tree segment for.
     * @param taxonomyName
     *            The taxonomy name to get the enable tree segment for.
     * @param nodeId
     *            The current node id.
     * @param uncategorizedInd
     *            The uncategorized indicator.
     * @param activeInd
     *            The active indicator.
     * @param start
     *            The start position of the hierarchy.
     * @param end
     *            The end position of the hierarchy.
     * @exception RemoteException
     */
    @Override
    public EnableTreeNode[] getEnableTreeSegmentByNodeId(Session session, Repository repository, String taxonomyName,
            long nodeId, long uncategorizedInd, long activeInd, long start, long end) throws RemoteException {

        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            // Calls getEnableTreeSegment with a long nodeId in fourth place, which selects a
            // different overload from the String nodeValue form.
            return serverSSBRemote.getEnableTreeSegment(session, repository, taxonomyName, nodeId, uncategorizedInd,
                                                        activeInd, start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get a segment of a taxonomy hierarchy.
     * 
     * @param taxonomyName
     *            The taxonomy name.
     * @param nodeId
     *            The node id.
     * @exception RemoteException
     */
    @Override
    public CodeSetDetail[] getHierarchySegment(Session session, String taxonomyName, long nodeId) throws RemoteException {
        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // The taxonomy name and node id are forwarded in that order.
            return serverSSBRemote.getHierarchySegment(session, taxonomyName, nodeId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get the taxonomy nodes of the given products.
     * 
     * @param repository
     *            The repository of the items.
     * @param itemIdArray
     *            The item ids.
     * @param taxonomyName
     *            The taxonomy name.
     * @exception RemoteException
     */
    @Override
    public KeyValuePair[] getProductTaxonomyNodes(Session session, Repository repository, long[] itemIdArray,
            String taxonomyName) throws RemoteException {
        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // itemIdArray is passed as a whole long array; an empty array goes to the bean as is.
            return serverSSBRemote.getProductTaxonomyNodes(session, repository, itemIdArray, taxonomyName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Get list of enable attribute settings
     * 
     * @param repositoryId
     *            The repository id.
     * @exception RemoteException
     */
    @Override
    public KeyValuePair[] getEnableAttributeSettings(Session session, long repositoryId) throws RemoteException {
        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // Keyed only by repositoryId; the settings come back as key/value pairs.
            return serverSSBRemote.getEnableAttributeSettings(session, repositoryId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Gets attribute special function indicators
     * 
     * @param session
     *            a valid session
     * @exception RemoteException
     */
    @Override
    public KeyValuePair[] getAttributeSpecialFunctionIndicators(Session session) throws RemoteException {
        try {
            ServerSSBRemote serverSSBRemote = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            // Takes only the session; the indicators come back as key/value pairs.
            return serverSSBRemote.getAttributeSpecialFunctionIndicators(session);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This interface method stores taxonomy sequence node on the node creation and updating
     * 
     * @param session
     *            a valid session credentials
     * @param repository
     *            repository
     * @param taxonomyId
     *            taxonomy name
     * @param currentNode
     *            currentNode
     * @param nodePrimaryKeyAttrValue1
     *            nodePrimaryKeyAttrValue1
     * @param nodePrimaryKeyAttrValue2
     *            nodePrimaryKeyAttrValue2
     * @param nodePrimaryKeyAttrValue3
     *            nodePrimaryKeyAttrValue3
     * @param nodePrimaryKeyAttrValue4
     *            nodePrimaryKeyAttrValue4
     * @param nodePrimaryKeyAttrValue5
     *            nodePrimaryKeyAttrValue5
     * @param sequenceNumber
     *            sequenceNumber
     * @param oldNode
     *            oldNode
     * @param operationIndicator
     *            the operation
     * @throws RemoteException
     *             in case of failure.
     */
    @Override
    public void storeProductTaxonomySequence(Session session, Repository repository, String taxonomyId,
            String currentNode, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2,
            String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5,
            long sequenceNumber, String oldNode, long operationIndicator) throws RemoteException {
        try {
            ItemSSBRemote itemSSBRemote = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Twelve arguments in declaration order. The five key values are separate strings, so
            // unused ones are passed exactly as the caller sent them, null included.
            itemSSBRemote.storeProductTaxonomySequence(session, repository, taxonomyId, currentNode,
                                                       nodePrimaryKeyAttrValue1, nodePrimaryKeyAttrValue2,
                                                       nodePrimaryKeyAttrValue3, nodePrimaryKeyAttrValue4,
                                                       nodePrimaryKeyAttrValue5, sequenceNumber, oldNode,
                                                       operationIndicator);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This interface method stores taxonomy sequence node on the node creation and updating, by node id
     * 
     * @param session
     *            a valid session credentials
     * @param repository
     *            repository
     * @param taxonomyId
     *            taxonomy name
     * @param currentNodeId
     *            currentNodeId
     * @param nodePrimaryKeyAttrValue1
     *            nodePrimaryKeyAttrValue1
     * @param nodePrimaryKeyAttrValue2
     *            nodePrimaryKeyAttrValue2
     * @param nodePrimaryKeyAttrValue3
     *            nodePrimaryKeyAttrValue3
     * @param nodePrimaryKeyAttrValue4
     *            nodePrimaryKeyAttrValue4
     * @param nodePrimaryKeyAttrValue5
     *            nodePrimaryKeyAttrValue5
     * @param sequenceNumber
     *            sequenceNumber
     * @param oldNodeId
     *            oldNodeId
     * @param operationIndicator
     *            the operation
     * @throws RemoteException
     *             in case of failure.
     */
    @Override
    public void storeProductTaxonomySequenceByNodeId(Session session, Repository repository, String taxonomyId,
            long currentNodeId, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2,
            String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5,
            long sequenceNumber, long oldNodeId, long operationIndicator) throws RemoteException {
        try {
            ItemSSBRemote itemSSBRemote = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Same bean method name, with currentNodeId and oldNodeId as longs, which selects the
            // id-based overload.
            itemSSBRemote.storeProductTaxonomySequence(session, repository, taxonomyId, currentNodeId,
                                                       nodePrimaryKeyAttrValue1, nodePrimaryKeyAttrValue2,
                                                       nodePrimaryKeyAttrValue3, nodePrimaryKeyAttrValue4,
                                                       nodePrimaryKeyAttrValue5, sequenceNumber, oldNodeId,
                                                       operationIndicator);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This interface method sorts out the products/sub nodes for a taxonomy node path.
     * 
     * @param session
     *            a valid session credentials
     * @param rep
     *            The repository used reference.
     * @param taxonomyId
     *            The taxonomy name
     * @param nodePathVal
     *            The node path for the sub node sequence
     * @param productSequenceNodes
     *            The existing sequence nodes
     * @throws RemoteException
     *             in case of failure.
     */
    @Override
    public String sortProductTaxonomyItems(Session session, Repository rep, String taxonomyId, String nodePathVal,
            EnableTreeNode[] productSequenceNodes) throws RemoteException {
        try {
            ItemSSBRemote itemSSBRemote = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // nodePathVal is a String, so the path-based overload of sortProductTaxonomyItems is
            // used; the bean's result string is returned.
            return itemSSBRemote.sortProductTaxonomyItems(session, rep, taxonomyId, nodePathVal, productSequenceNodes);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This interface method sorts out the products/sub nodes for a taxonomy node id.
     * 
     * @param session
     *            a valid session credentials
     * @param rep
     *            The repository used reference.
     * @param taxonomyId
     *            The taxonomy name
     * @param nodePathId
     *            The node id for the sub node sequence
     * @param productSequenceNodes
     *            The existing sequence nodes
     * @throws RemoteException
     *             in case of failure.
     */
    @Override
    public String sortProductTaxonomyItemsByNodeId(Session session, Repository rep, String taxonomyId, long nodePathId,
            EnableTreeNode[] productSequenceNodes) throws RemoteException {
        try {
            ItemSSBRemote itemSSBRemote = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // A long nodePathId selects the id-based overload of the same bean method.
            return itemSSBRemote.sortProductTaxonomyItems(session, rep, taxonomyId, nodePathId, productSequenceNodes);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * This interface method retrieves the attribute code set mapping list of a repository.
     * 
     * @param session
     *            a valid session credentials
     * @param repositoryName
     *            The repository name.
     * @param typeCode
     *            The mapping type code.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public AttrCodeSetMapping[] getAttrCodeSetMapping(Session session, String repositoryName, long typeCode)
            throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // typeCode is a long filter forwarded unchanged.
            return repositorySSB.getAttrCodeSetMapping(session, repositoryName, typeCode);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Verifies that parent is valid for a link relationship.
     * 
     * @param session
     *            the session
     * @param parentItemId
     *            parent item id to check on
     * @param linkRelationshipId
     *            the link relationship id
     * @return boolean true if the parent is valid
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public boolean isValidParent(Session session, long parentItemId, long linkRelationshipId) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Returns the bean's boolean; false is passed back as false, not turned into an
            // exception.
            return itemSSB.isValidParent(session, parentItemId, linkRelationshipId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Logs in by gid with an empty external session string, delegating to
     * loginByGIDWithExternalSessionInfo so that it shares that method's single retry.
     */
    @Override
    public Session loginByGID(String userName, String gid, String sourceApplication, boolean allowExpireIndicator,
            String language) throws RemoteException {
        return loginByGIDWithExternalSessionInfo(userName, gid, sourceApplication, allowExpireIndicator, language, "");
    }

    /**
     * Mirrors loginWithExternalSessionInfo: one retry after NoSuchObjectException with the locator
     * cache cleared, and any other failure converted at once.
     */
    @Override
    public Session loginByGIDWithExternalSessionInfo(String userName, String gid, String sourceApplication,
            boolean allowExpireIndicator, String language, String externalSessionInfo) throws RemoteException {

        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");

            return serverSSB.loginByGIDWithExternalSessionInfo(userName, gid, sourceApplication, allowExpireIndicator,
                                                               language, externalSessionInfo);
        } catch (NoSuchObjectException e) {
            // The retry is attempted once; a failure inside it is converted and not retried.
            try {
                // Clearing the cache first makes the second lookup differ from the first.
                ServiceLocator.getInstance().clearCache();
                ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                    "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
                return serverSSB.loginByGIDWithExternalSessionInfo(userName, gid, sourceApplication,
                                                                   allowExpireIndicator, language,
                                                                   externalSessionInfo);
            } catch (Exception e2) {
                // Only the retry failure's message is passed on; the NoSuchObjectException that
                // triggered the retry is dropped.
                throw new RemoteException(e2.getMessage());
            }
        } catch (Exception e) {
            // Catches everything other than NoSuchObjectException from the first attempt.
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Forwards to getItemHistoryList on the repository bean. The date range is given as strings
     * and lastUpdateBy and formatAttrId as longs, none checked here. The session parameter is
     * spelled sesion and is passed as the first argument.
     */
    @Override
    public ItemHistory[] getItemHistoryList(Session sesion, Repository rep, long itemId, String beginDateRange,
            String endDateRange, long lastUpdateBy, long formatAttrId) throws RemoteException {
        try {
            RepositorySSBRemote rSSB = (RepositorySSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            return rSSB.getItemHistoryList(sesion, rep, itemId, beginDateRange, endDateRange, lastUpdateBy, formatAttrId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Gets a given item history record
     * 
     * @param session
     * @param rep
     * @param itemHistoryId
     * @return ItemHistory
     * @throws RemoteException
     */
    @Override
    public ItemHistory getItemHistory(Session session, Repository rep, long itemHistoryId) throws RemoteException {
        try {
            RepositorySSBRemote rSSB = (RepositorySSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // itemHistoryId picks one history record; the repository scopes it.
            return rSSB.getItemHistory(session, rep, itemHistoryId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Return a difference list from the selected histories
     * 
     * @param session
     *            a valid user session
     * @param firstItem
     *            the first item history
     * @param secondItem
     *            the second item history
     * @param modifiedAttrsOnly
     *            if compare for modified attribute only.
     * @return ItemHistoryDiff[].
     */
    @Override
    public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory firstItem, ItemHistory secondItem,
            boolean modifiedAttrsOnly) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // firstItem and secondItem are passed in that order together with modifiedAttrsOnly.
            return repositorySSB.getItemHistoryAttrDiffList(session, firstItem, secondItem, modifiedAttrsOnly);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Return a diff list from the most recent history records.
     * 
     * @param session
     *            a valid user session
     * @param itemId
     *            the item id
     * @param modifiedAttrsOnly
     *            if compare for modified attribute only.
     * @return ItemHistoryDiff[].
     */
    @Override
    public ItemHistoryDiff[] getMostRecentItemHistoryAttrDiffList(Session session, long itemId,
            boolean modifiedAttrsOnly) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // Only itemId is needed; the bean selects the recent history records itself.
            return repositorySSB.getMostRecentItemHistoryAttrDiffList(session, itemId, modifiedAttrsOnly);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * getRelationMetaDataList
     * 
     * @param session
     *            a valid user session
     * @param pRepositoryName
     *            The name of the parent repository.
     * @param cRepositoryName
     *            The name of the child repository.
     * @return RelationMetaData[]
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public RelationMetaData[] getRelationMetaDataList(Session session, String pRepositoryName, String cRepositoryName)
            throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // The parent and child repository names are passed in that order.
            return repositorySSB.getRelationMetaDataList(session, pRepositoryName, cRepositoryName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Search items with link details
     * 
     * @param session
     *            a valid user session
     * @param repository
     *            Repository to search items from
     * @param searchConditions
     *            SearchConditions array
     * @param sortConditions
     *            The sort conditions
     * @param isANDIndicator
     *            AND or OR indicator
     * @param projections
     *            projections array
     * @param start
     *            numeric indicator of the start record position
     * @param end
     *            numeric indicator of the end record position
     * @return An XML string containing the results of the search.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String searchItemWithLinkRelationship(Session session, Repository repository,
            SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean isANDIndicator,
            String[] projections, long start, long end) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Same parameter set as searchItem, but calls searchItemWithLinkRelationship, whose
            // results include link details.
            return itemSSB.searchItemWithLinkRelationship(session, repository, searchConditions, sortConditions,
                                                          isANDIndicator, projections, start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Search items with link details for publication.
     * 
     * @param session
     *            session
     * @param repository
     *            The repository to perform the search on.
     * @param searchConds
     *            An array of search conditions.
     * @param orderStruct
     *            An array of sort conditions.
     * @param isAnd
     *            AND or OR indicator
     * @param start
     *            starting record position
     * @param end
     *            ending record position
     * @return An XML string containing the results of the search.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String searchItemWithLinkRelationshipPub(Session session, Repository repository,
            SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, long start, long end)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // This variant has no projections parameter; the other arguments keep the searchItem
            // order.
            return itemSSB.searchItemWithLinkRelationshipPub(session, repository, searchConds, orderStruct, isAnd,
                                                             start, end);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Adds manual link relationship items to an item.
     * 
     * @param session
     *            - user session
     * @param repository
     *            - repository
     * @param itemId
     *            - the item id
     * @param linkRelationshipName
     *            - name of the link relationship
     * @param isParent
     *            - whether the item is the parent
     * @param itemSequenceDataArray
     *            item keys and sequence values
     * @return an XML string of the process results and errors.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String addManualLinkRelationshipItems(Session session, Repository repository, long itemId,
            String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray)
            throws RemoteException {

        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // isParent and the key/sequence pairs are forwarded unchanged; the bean's XML result
            // string is returned.
            return itemSSB.addManualLinkRelationshipItems(session, repository, itemId, linkRelationshipName,
                                                          isParent, itemSequenceDataArray);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Removes manual link relationship items from an item.
     * 
     * @param session
     *            - user session
     * @param repository
     *            - repository
     * @param itemId
     *            - the item id
     * @param linkRelationshipName
     *            - name of the link relationship
     * @param isParent
     *            - whether the item is the parent
     * @param keyValuePairXML
     *            item keys and sequence values
     * @return an XML string of the process results and errors.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String removeManualLinkRelationshipItems(Session session, Repository repository, long itemId,
            String linkRelationshipName, boolean isParent, KeyValuePair[] keyValuePairXML) throws RemoteException {
        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Removal counterpart of addManualLinkRelationshipItems, with the same argument
            // layout.
            return itemSSB.removeManualLinkRelationshipItems(session, repository, itemId, linkRelationshipName,
                                                             isParent, keyValuePairXML);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }

    }

    /**
     * Removes link relationship items from an item.
     * 
     * @param session
     *            - user session
     * @param repository
     *            - repository
     * @param itemId
     *            - the item id
     * @param linkRelationshipName
     *            - name of the link relationship
     * @param itemIdArray
     *            the child item ids
     * @return an XML string of the process results and errors.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String removeLinkRelationshipItems(Session session, Repository repository, long itemId,
            String linkRelationshipName, String[] itemIdArray) throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // itemIdArray holds the child ids as strings, not longs, and has no isParent flag.
            return itemSSB.removeLinkRelationshipItems(session, repository, itemId, linkRelationshipName, itemIdArray);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Sorts the link relationship items of an item.
     * 
     * @param session
     *            - user session
     * @param repository
     *            - repository
     * @param itemId
     *            - the item id
     * @param linkRelationshipName
     *            - name of the link relationship
     * @param isParent
     *            - whether the item is the parent
     * @param itemSequenceDataArray
     *            item keys and sequence values
     * @return an XML string of the process results and errors.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String sortLinkRelationshipItems(Session session, Repository repository, long itemId,
            String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray)
            throws RemoteException {

        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Same argument layout as addManualLinkRelationshipItems; the sequence values come
            // from the key/value pairs.
            return itemSSB.sortLinkRelationshipItems(session, repository, itemId, linkRelationshipName, isParent,
                                                     itemSequenceDataArray);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Sorts items of a repository.
     * 
     * @param session
     *            - user session
     * @param repository
     *            - repository
     * @param itemSequenceDataArray
     *            item keys and sequence values
     * @return an XML string of the process results and errors.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String sortItems(Session session, Repository repository, KeyValuePair[] itemSequenceDataArray)
            throws RemoteException {

        try {

            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // Sorts items of a whole repository, with no link relationship involved.
            return itemSSB.sortItems(session, repository, itemSequenceDataArray);

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Publish a catalog.
     * 
     * @param session
     *            a valid user session
     * @param publishName
     *            The publication name.
     * @param publishInputFQName
     *            The fully qualified name of the publication input.
     * @param publishSpec
     *            The publication specification.
     * @param publishSchedule
     *            The publication schedule.
     * @return A string containing the results of the publication.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String publish(Session session, String publishName, String publishInputFQName, String publishSpec,
            String publishSchedule) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // The four publication strings are passed through unchanged; the result string is the
            // bean's.
            return repositorySSB.publish(session, publishName, publishInputFQName, publishSpec, publishSchedule);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Creates a CSV file of a specified table/view.
     * 
     * @param session
     *            valid session
     * @param tableName
     *            The table or view name.
     * @return the result of the request.
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String createCSVFromTable(Session session, String tableName) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // tableName is forwarded as given; the bean's result string is returned.
            return repositorySSB.createCSVFromTable(session, tableName);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Deletes the output of a publication job.
     * 
     * @param session
     *            the session
     * @param jobId
     *            the publication job id
     * @return the result of the request
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public String deletePublication(Session session, long jobId) throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // jobId identifies the publication job whose output is removed.
            return repositorySSB.deletePublication(session, jobId);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Creates a style map through the server bean; the whole StyleMap object is sent and nothing
     * is returned.
     */
    @Override
    public void createStyleMap(Session session, StyleMap styleMap) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.createStyleMap(session, styleMap);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Updates a style map by sending the whole object to the server bean.
     */
    @Override
    public void updateStyleMap(Session session, StyleMap styleMap) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.updateStyleMap(session, styleMap);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Deletes a style map identified by a long id.
     */
    @Override
    public void deleteStyleMap(Session session, long styleMapId) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.deleteStyleMap(session, styleMapId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Lists style maps; getDetailInd is a long flag passed through as given.
     */
    @Override
    public StyleMap[] getStyleMapList(Session session, long getDetailInd) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return serverSSB.getStyleMapList(session, getDetailInd);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Creates a publication context through the server bean from the whole PubContext object.
     */
    @Override
    public void createPubContext(Session session, PubContext pubContext) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.createPubContext(session, pubContext);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Updates a publication context by sending the whole object.
     */
    @Override
    public void updatePubContext(Session session, PubContext pubContext) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.updatePubContext(session, pubContext);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Deletes a publication context identified by a long id.
     */
    @Override
    public void deletePubContext(Session session, long pubContextId) throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            serverSSB.deletePubContext(session, pubContextId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Lists the publication contexts of one group; getDetailInd is passed through like in
     * getStyleMapList.
     */
    @Override
    public PubContext[] getPubContextList(Session session, long pubContextGroupId, long getDetailInd)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return serverSSB.getPubContextList(session, pubContextGroupId, getDetailInd);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Obtain the list of pub context value objects associated with a taxonomy and repository.
     * 
     * @param session
     *            session
     * @param codeSetId
     *            The Code set
     * @param repositoryId
     *            The repository id
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public PubContext[] getPublicationContextList(Session session, long codeSetId, long repositoryId)
            throws RemoteException {

        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // Uses the repository bean, unlike the publication-context create, update and delete
            // methods above.
            return repositorySSB.getPublicationContextList(session, codeSetId, repositoryId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Obtain the list of publication context value objects available for this repository.
     * 
     * @param session
     *            session
     * @param repoId
     *            The Repository id
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public PubContext[] getPubContextListForRepository(Session session, long repoId) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // Only repoId is needed to scope the list.
            return repositorySSB.getPubContextListForRepository(session, repoId);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Obtain a publication context by name.
     * 
     * @param session
     *            session
     * @param pTaxonomyName
     *            The PubContext name
     * @return the publication context
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public PubContext getPubContextByName(Session session, String pTaxonomyName) throws RemoteException {
        try {
            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");

            // The name parameter is called pTaxonomyName but is forwarded as the publication
            // context name.
            return repositorySSB.getPubContextByName(session, pTaxonomyName);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delete items by saved set and search conditions.
     * 
     * @param session
     *            session
     * @param repository
     *            of products to delete
     * @param VO
     *            saved set
     * @param conds
     *            search conds
     * @param isAnd
     *            if search conds are to be subtractive or additive results
     * @param triggerExternalFunction
     *            whether the external function is triggered
     * @return batchId
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public long deleteItems(Session session, Repository repository, SavedSet VO, SearchCondition[] conds, boolean isAnd,
            boolean triggerExternalFunction) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");

            // The public name deleteItems maps to deleteItemsBySavedSet. Both the saved set and
            // the conditions are sent, and the bean decides how they combine.
            return itemSSB.deleteItemsBySavedSet(session, repository, VO, conds, isAnd, triggerExternalFunction);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * updateItemsBySavedSet
     * 
     * @param session
     *            session
     * @param repository
     *            of products to update
     * @param VO
     *            saved set token
     * @param updateData
     *            attribute name value pairs
     * @param conds
     *            search conds
     * @param isAnd
     *            if search conds are to be subtractive or additive results
     * @param triggerCustomExtension
     *            whether the external function is triggered
     * @return batchId
     * @throws RemoteException
     *             on validation or system error.
     */

    @Override
    public long updateItemsBySavedSet(Session session, Repository repository, SavedSet VO, KeyValuePair[] updateData,
            SearchCondition[] conds, boolean isAnd, boolean triggerCustomExtension) throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // updateItems with a SavedSet in third place selects the saved-set overload.
            // triggerCustomExtension fills the flag slot that updateItemsTriggerOption calls
            // triggerExternalFunction.
            return itemSSB.updateItems(session, repository, VO, updateData, conds, isAnd, triggerCustomExtension);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Copy items from a source repository to a target repository.
     * 
     * @param session
     *            session
     * @param sourceRepositoryName
     *            source repository name
     * @param otherSourceAttrsToUpdateXml
     *            source attributes to update
     * @param otherSourceStatusToUpdateXml
     *            source statuses to update
     * @param itemIdList
     *            list of item ids
     * @param targetRepositoryName
     *            target repository name
     * @param targetAttrsToPreserveXml
     *            target attributes to preserve
     * @param otherTargetAttrsToUpdateXml
     *            target attributes to update
     * @param otherTargetStatusToUpdateXml
     *            target statuses to update
     * @throws RemoteException
     *             on validation or system error.
     */
    @Override
    public void copyItems(Session session, String sourceRepositoryName, String otherSourceAttrsToUpdateXml,
            String otherSourceStatusToUpdateXml, long[] itemIdList, String targetRepositoryName,
            String targetAttrsToPreserveXml, String otherTargetAttrsToUpdateXml, String otherTargetStatusToUpdateXml)
            throws RemoteException {
        try {
            ItemSSBRemote itemSSB = (ItemSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ItemSB/ItemSSB!com.mitevan.epim.ejb.stateless.ItemSSBRemote");
            // All nine arguments, including several XML strings, are forwarded unparsed; the
            // method returns nothing.
            itemSSB.copyItems(session, sourceRepositoryName, otherSourceAttrsToUpdateXml, otherSourceStatusToUpdateXml,
                              itemIdList, targetRepositoryName, targetAttrsToPreserveXml, otherTargetAttrsToUpdateXml,
                              otherTargetStatusToUpdateXml);

        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * @param session
     *            a valid session
     * @param viewName
     *            the sql view name
     * @return Attribute[]
     * @throws RemoteException
     */
    @Override
    public Attribute[] getViewMetaData(Session session, String viewName) throws RemoteException {

        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // viewName is forwarded as given; the attribute array describes the view's columns.
            return repositorySSB.getViewMetaData(session, viewName);

        } catch (Exception e) {
            // Unlike most methods here, the stack trace is printed to standard error before
            // conversion, so the server log keeps detail that the client's message lacks.
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Gets the results of a db view.
     * 
     * @param session
     *            a valid session
     * @param viewName
     *            the sql view name
     * @param searchConds
     *            searchConds
     * @param isAnd
     *            isAnd
     * @param projections
     *            projections
     * @param start
     *            starting position
     * @param end
     *            ending position
     * @return result as xml string
     */
    @Override
    public String searchViewData(Session session, String viewName, SearchCondition[] searchConds, boolean isAnd,
            String[] projections, long start, long end) throws RemoteException {

        try {

            RepositorySSBRemote repositorySSB = (RepositorySSBRemote)ServiceLocator.getInstance()
                .getRemoteStatelessBean("ejb:epimServer/RepositorySB/RepositorySSB!com.mitevan.epim.ejb.stateless.RepositorySSBRemote");
            // start and end bound the result window and are forwarded as longs.
            return repositorySSB.searchViewData(session, viewName, searchConds, isAnd, projections, start, end);

        } catch (Exception e) {
            // As in getViewMetaData, the stack trace is printed before the exception is converted.
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Forwards a class path string and a JSON parameter string to doCustomAction on the server
     * bean and returns its string. Neither string is parsed or checked here.
     */
    @Override
    public String doCustomAction(Session session, String customActionClasspath, String customActionParametersJSON)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return serverSSB.doCustomAction(session, customActionClasspath, customActionParametersJSON);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Forwards the job subtype, class path, int blocking level, JSON parameters, master repository
     * name and submitter name to makeCustomJob on the server bean, and returns its long job id.
     */
    @Override
    public long makeCustomJob(Session session, String customJobSubType, String customjobClasspath, int blockingLevel,
            String customJobParametersJSON, String masterRepositoryName, String userNameOfSubmitter)
            throws RemoteException {
        try {
            ServerSSBRemote serverSSB = (ServerSSBRemote)ServiceLocator.getInstance().getRemoteStatelessBean(
                "ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
            return serverSSB.makeCustomJob(session, customJobSubType, customjobClasspath, blockingLevel,
                                           customJobParametersJSON, masterRepositoryName, userNameOfSubmitter);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Reads the stream to its end and returns all bytes in one array. An IOException passes up to
     * the calling media method, whose catch converts it. The stream is not closed here.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        // The output buffer grows as needed, so the total size does not have to be known in
        // advance.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 8192 is only the chunk size per read. It does not limit the total: a 20,000-byte stream
        // is read as, for example, 8192, 8192 and 3616 bytes.
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream. An empty stream returns -1 at once and yields a
        // zero-length array.
        while ((n = is.read(buffer)) != -1) {
            // Only the n bytes actually read are copied, because a read may fill less than the
            // whole buffer.
            out.write(buffer, 0, n);
        }
        // Returns a fresh array sized to the exact total read.
        return out.toByteArray();
    }
}
