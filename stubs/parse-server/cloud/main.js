// The game's cloud functions that the Android client names: autoSignUp (ParseManager) and the
// purchase check (hl_gp_iap_ping, hl_gp_iap_verify; IAPChecker).

// Makes the next player hs_<n>, with p_id n and the password that the device sends, and answers
// n. The unique user name settles two sign-ups that pick the same n at once: the later one retries.
Parse.Cloud.define('autoSignUp', async (request) => {
  for (let attempt = 0; attempt < 5; attempt++) {
    const last = await new Parse.Query(Parse.User).exists('p_id').descending('p_id').first({ useMasterKey: true });
    const n = (last ? last.get('p_id') : 0) + 1;
    const user = new Parse.User({ username: 'hs_' + n, password: request.params.password, p_id: n });
    try {
      await user.signUp(null, { useMasterKey: true });
      return n;
    } catch (e) {
      if (e.code !== Parse.Error.USERNAME_TAKEN) throw e;
    }
  }
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'no free player id');
});

// The purchase server answers 0 when it is up.
Parse.Cloud.define('hl_gp_iap_ping', () => 0);

// No receipt is accepted: every purchase is refused with 1.
Parse.Cloud.define('hl_gp_iap_verify', () => 1);
