// The game's Parse server, on this machine: parse-server on the local PostgreSQL, with the
// application id, client key and URL that the Android client uses (src/main/res/values/strings.xml)
// and the game's cloud functions (cloud/main.js). start.sh sets up the database and starts it.
const path = require('path');
const { ParseServer } = require('parse-server');

const numbers = (...names) => Object.fromEntries(names.map(name => [name, { type: 'Number' }]));
const strings = (...names) => Object.fromEntries(names.map(name => [name, { type: 'String' }]));
// Class-level permissions: the listed operations are open to every client; the fields are fixed.
const open = (...ops) => Object.fromEntries(['find', 'get', 'count', 'create', 'update', 'delete', 'addField']
  .map(op => [op, ops.includes(op) ? { '*': true } : {}]));
const all = open('find', 'get', 'count', 'create', 'update', 'delete');

ParseServer.startApp({
  appId: 'happymall',
  clientKey: 'happymall-client',
  masterKey: process.env.HAPPYMALL_MASTER_KEY || 'happymall-master', // from this machine only
  databaseURI: process.env.HAPPYMALL_DATABASE_URI || 'postgres://happymall:happymall@localhost:5432/happymall',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL: 'http://localhost:1337/parse',
  mountPath: '/parse',
  port: 1337,
  // Players look each other up by p_id and pname; each writes only its own user.
  enforcePrivateUsers: false,
  // The classes and fields that the game (util/ParseManager) writes and queries. Players are made
  // only by autoSignUp; each changes its own user (its ACL). Other rows carry no ACL, so any
  // player may read and change them, as following, tours, tips and rewards need. Rewards are made
  // on the server side (master key); a client only finds its own and marks them retrieved. A
  // "copy" reward that hands a player's password on carries an ACL for its receiver alone.
  schema: {
    definitions: [
      { className: '_User', classLevelPermissions: open('find', 'get', 'count', 'update'),
        fields: { ...numbers('p_id', 'appeal', 'coins', 'dia', 'p_lang', 'level', 'avatar', 'ads', 'dtime'),
                  ...strings('pname', 'device_type', 'udid') } },
      { className: 'Follow', classLevelPermissions: all, fields: numbers('follower_id', 'target_id') },
      { className: 'TourReq', classLevelPermissions: all,
        fields: { ...numbers('src_user', 'tgt_user', 'end_date', 'avatar', 'lvl', 'status'), ...strings('name') } },
      { className: 'Tips', classLevelPermissions: all,
        fields: { ...numbers('src_user', 'tgt_user', 'avatar', 'x_pos', 'y_pos'), ...strings('name') } },
      { className: 'rewards', classLevelPermissions: open('find', 'get', 'count', 'update'),
        fields: { ...numbers('user_id', 'value', 'retrieved', 'remove_ad'), ...strings('type', 'password') } },
    ],
  },
});
